/*
 * Checks a candidate password against the project's password policy and turns any failures into
 * localized text. verify applies the check only when the security level is not CHECKNOTHING, the
 * object is a System.User subtype, the member is "Password" and the user is not anonymous; a
 * failure becomes a UserException tied to that member. getVerifiedPasswordErrorMessage runs the
 * same rules on any value and returns the message, or null, instead of throwing. Both build their
 * rules in getVerifiedPasswordResult and format failures with getErrorMessage.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.model.security.ModelPasswordPolicySettings;
import com.dravivo.model.security.ModelProjectSecurity;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.systemwideinterfaces.core.IContext;
import com.dravivo.systemwideinterfaces.core.IDravivoObject;
import com.dravivo.systemwideinterfaces.core.UserException;

import edu.vt.middleware.password.CharacterCharacteristicsRule;
import edu.vt.middleware.password.DigitCharacterRule;
import edu.vt.middleware.password.LengthRule;
import edu.vt.middleware.password.LowercaseCharacterRule;
import edu.vt.middleware.password.NonAlphanumericCharacterRule;
import edu.vt.middleware.password.Password;
import edu.vt.middleware.password.PasswordData;
import edu.vt.middleware.password.PasswordValidator;
import edu.vt.middleware.password.Rule;
import edu.vt.middleware.password.RuleResult;
import edu.vt.middleware.password.RuleResultDetail;
import edu.vt.middleware.password.UppercaseCharacterRule;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.Map;

public class PasswordStrengthVerifier {
	private final IDravivoObject mxObject;
	private final String memberName;
	private final LocalComponent component;

	public PasswordStrengthVerifier(LocalComponent component, IDravivoObject mxObject, String memberName) {
		this.component = component;
		this.mxObject = mxObject;
		this.memberName = memberName;
	}

	/**
	 * Returns silently in every case that does not apply or that passes, and throws only when the
	 * policy rejects the value.
	 */
	public void verify(String newPasswordValue, IContext context) {
		ModelProjectSecurity security = this.component.projectStore().getSecurity();

		if (security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING) {
			return;
		}

		if (this.component.core().isSubClassOf("System.User", this.mxObject.getType())) {
			if (this.memberName.equals("Password")) {
				// IsAnonymous is read through a sudo clone of the caller's context, not through
				// the caller's own context.
				IContext systemContext = context.createSudoClone();

				Boolean isUserAnonymous = (Boolean) this.mxObject.getValue(systemContext, "IsAnonymous");
				if (isUserAnonymous.booleanValue()) {
					return;
				}

				RuleResult result = getVerifiedPasswordResult(security, newPasswordValue);
				if (!result.isValid())
					throwUserException(result, context);
			}
		}
	}

	/**
	 * Unlike verify, this skips the security-level, user-type and member checks and always
	 * evaluates the value against the policy.
	 */
	public static String getVerifiedPasswordErrorMessage(LocalComponent component, String value, IContext context) {
		ModelProjectSecurity security = component.projectStore().getSecurity();

		RuleResult result = getVerifiedPasswordResult(security, value);
		if (result.isValid()) {
			return null;
		}
		return getErrorMessage(component, result, context);
	}

	/**
	 * The length rule is always present. The character-class rule gets one sub-rule per required
	 * class, with mixed case adding two. For example, requiring a digit and mixed case yields
	 * three sub-rules.
	 */
	private static RuleResult getVerifiedPasswordResult(ModelProjectSecurity security, String value) {
		ModelPasswordPolicySettings settings = security.getPasswordPolicySettings();

		LengthRule lengthRule = new LengthRule();

		lengthRule.setMinimumLength(settings.getMinimumLength());

		CharacterCharacteristicsRule ccr = new CharacterCharacteristicsRule();

		if (settings.getRequireDigit()) {
			ccr.getRules().add(new DigitCharacterRule(1));
		}
		if (settings.getRequireMixedCase()) {
			ccr.getRules().add(new UppercaseCharacterRule(1));
			ccr.getRules().add(new LowercaseCharacterRule(1));
		}
		if (settings.getRequireSymbol()) {
			ccr.getRules().add(new NonAlphanumericCharacterRule(1));
		}
		// Setting the required count to the number of sub-rules means every selected class must
		// appear, not just some of them. In the example above, all three classes are needed.
		int requiredRules = ccr.getRules().size();
		if (requiredRules > 0) {
			ccr.setNumberOfCharacteristics(requiredRules);
		}

		List<Rule> rules = Lists.newArrayList();
		rules.add(lengthRule);
		// With no character requirements the characteristics rule is left out, so only the minimum
		// length is checked.
		if (requiredRules > 0) {
			rules.add(ccr);
		}

		// The validator is built inside AccessController.doPrivileged through the action from
		// initializePasswordValidator.
		PasswordValidator validator = AccessController.doPrivileged(initializePasswordValidator(rules));
		return validator.validate(new PasswordData(new Password(value)));
	}

	/**
	 * The error is attached to the object's id and to this verifier's member name, so it is
	 * reported against that field.
	 */
	private void throwUserException(RuleResult result, IContext context) {
		DataValidationInfo dvi = new DataValidationInfo(this.mxObject.getId().toLong());
		String errorMessage = getErrorMessage(this.component, result, context);
		dvi.addErrorField(this.memberName, errorMessage);
		throw new UserException(dvi);
	}

	/**
	 * A general invalid-password line comes first, then one line for each recognised failure,
	 * joined with "\n - ". A value that is too short and lacks a digit gives three lines. Error
	 * codes or character types not matched here add no line.
	 */
	private static String getErrorMessage(LocalComponent component, RuleResult result, IContext context) {
		List<String> textRules = Lists.newArrayList();
		InvalidPasswordMessages messages = new InvalidPasswordMessages(component, context);
		textRules.add(messages.getInternationalizedString("dravivo.platform.invalidPassword"));

		for (RuleResultDetail detail : result.getDetails()) {
			if (detail.getErrorCode().equals("TOO_SHORT")) {

				// The minimumLength parameter from the rule detail is passed as the message
				// argument.
				textRules.add(messages.getInternationalizedString("dravivo.platform.passwordTooShort", null,
						detail.getParameters().get("minimumLength")));
			} else if (detail.getErrorCode().equals("INSUFFICIENT_CHARACTERS")) {
				Map<String, Object> parameters = detail.getParameters();
				Object characterType = parameters.get("characterType");
				if (characterType.equals("digit")) {
					textRules.add(messages.getInternationalizedString("dravivo.platform.missingDigit"));
				} else if (characterType.equals("non-alphanumeric")) {
					// The validCharacters parameter from the detail is passed to the
					// missing-symbol message.
					textRules.add(messages.getInternationalizedString("dravivo.platform.missingSymbol", null,
							parameters.get("validCharacters")));
				} else if (characterType.equals("uppercase")) {
					textRules.add(messages.getInternationalizedString("dravivo.platform.missingUppercase"));
				} else if (characterType.equals("lowercase")) {
					textRules.add(messages.getInternationalizedString("dravivo.platform.missingLowercase"));
				}
			}
		}
		return Joiner.on("\n - ").join(textRules);
	}

	/**
	 * Wraps construction of the validator in a PrivilegedAction so the call above can run it with
	 * doPrivileged.
	 */
	private static PrivilegedAction<PasswordValidator> initializePasswordValidator(final List<Rule> ruleList) {
		return new PrivilegedAction<PasswordValidator>() {
			@Override
			public PasswordValidator run() {
				return new PasswordValidator(ruleList);
			}
		};
	}
}

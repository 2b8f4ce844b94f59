/*
 * Checks a candidate password against the project's password policy and turns failures into
 * localized messages. verify applies the check only to the Password member of user objects while
 * security checking is enabled, and raises a UserException tied to that object and member.
 * getVerifiedPasswordErrorMessage runs the same policy check without those conditions and returns
 * the text instead. Both build their rules in getVerifiedPasswordResult and their messages in
 * getErrorMessage.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dravivo.LocalizedMessages;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.model.projects.ModelSecurityLevel;
import com.dravivo.model.security.ModelPasswordPolicySettings;
import com.dravivo.model.security.ModelProjectSecurity;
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
	/**
	 * The object being validated and the member whose value is checked; together they decide
	 * whether verify applies and where the error is attached.
	 */
	private final IDravivoObject mxObject;
	private final String memberName;
	private final LocalComponent component;

	public PasswordStrengthVerifier(LocalComponent component, final IDravivoObject mxObject, final String memberName) {
		this.component = component;
		this.mxObject = mxObject;
		this.memberName = memberName;
	}

	public void verify(final String password, final IContext context) {
		ModelProjectSecurity secInfo = component.projectStore().getSecurity();

		if (secInfo.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING)
			return; // exit if check nothing

		// Only objects whose type the core reports as System.User or a subclass are checked, and
		// only their Password member; any other object or member passes silently.
		if (component.core().isSubClassOf("System.User", mxObject.getType())) {
			if (memberName.equals("Password")) {
				IContext sudoContext = context.getSudoContext();
				// Read with the sudo context so the flag is available whatever the caller's
				// rights; the cast unboxes, so a null value would throw. Anonymous users skip the
				// policy.
				boolean isAnonymous = (Boolean) mxObject.getValue(sudoContext, "IsAnonymous");

				if (isAnonymous) {
					return;
				}

				RuleResult result = getVerifiedPasswordResult(secInfo, password);

				if (!result.isValid()) {
					throwUserException(result, context);
				}
			}
		}
	}
	
	/**
	 * Returns null when the password satisfies the policy, otherwise the joined localized message;
	 * unlike verify, it ignores the security level and the kind of object.
	 */
	public static String getVerifiedPasswordErrorMessage(LocalComponent component, String password, IContext context) {
		RuleResult result = getVerifiedPasswordResult(component.projectStore().getSecurity(), password);
			
		if (result.isValid()) {
			return null;
		} else {
			return getErrorMessage(component, result, context);
		}
	}
	
	/**
	 * Checks _only_ the password. Does _not_ check security level
	 * 
	 */
	private static RuleResult getVerifiedPasswordResult(final ModelProjectSecurity secInfo,
			final String password) {
		ModelPasswordPolicySettings ps = secInfo.getPasswordPolicySettings();

		// length
		LengthRule lengthRule = new LengthRule();
		// The length rule is always added, so the minimum length applies even when no character
		// classes are required.
		lengthRule.setMinimumLength(ps.getMinimumLength());

		// character characteristics
		CharacterCharacteristicsRule charactersRule = new CharacterCharacteristicsRule();
		if (ps.getRequireDigit()) {
			charactersRule.getRules().add(new DigitCharacterRule(1));
		}
		if (ps.getRequireMixedCase()) {
			charactersRule.getRules().add(new UppercaseCharacterRule(1));
			charactersRule.getRules().add(new LowercaseCharacterRule(1));
		}
		if (ps.getRequireSymbol()) {
			charactersRule.getRules().add(new NonAlphanumericCharacterRule(1));
		}
		// Requiring as many characteristics as there are rules makes every selected class
		// mandatory: with digit and mixed case enabled there are three rules, and all three must
		// match.
		final int minCharacteristics = charactersRule.getRules().size();
		if (minCharacteristics > 0) {
			charactersRule.setNumberOfCharacteristics(minCharacteristics);
		}

		List<Rule> rules = Lists.newArrayList();
		rules.add(lengthRule);
		// The characteristics rule is left out when no class is required, since it would have no
		// rules to count.
		if (minCharacteristics > 0) {
			rules.add(charactersRule);
		}
		Password mdPassword = new Password(password);

		// The validator is built inside a privileged action, so its construction runs with this
		// code's own permissions rather than those of the calling stack.
		PasswordValidator validator = AccessController.doPrivileged(initializePasswordValidator(rules));
		PasswordData passwordData = new PasswordData(mdPassword);

		return validator.validate(passwordData);
	}

	private void throwUserException(RuleResult result,
			IContext context) {
		// The error is keyed by the object's id as a long and attached to the checked member's
		// field.
		DataValidationInfo err = new DataValidationInfo(mxObject.getId().toLong());
		String errorMsg = getErrorMessage(component, result, context);
		err.addErrorField(memberName, errorMsg);
		throw new UserException(err);
	}
	
	private static String getErrorMessage(LocalComponent component, RuleResult result, IContext context) {
		List<String> messages = Lists.newArrayList();
		LocalizedMessages localizedMessages = new LocalizedMessages(component, context);
		// The generic invalid-password message always comes first; each recognized failure adds
		// one more entry after it.
		String msg = localizedMessages.getMessage("dravivo.platform.invalidPassword");
		messages.add(msg);
		for (RuleResultDetail detail : result.getDetails()) {
			// Only TOO_SHORT and INSUFFICIENT_CHARACTERS details produce text; other error codes
			// and character types are skipped without a message.
			if (detail.getErrorCode().equals("TOO_SHORT")) {
				msg = localizedMessages.getMessage("dravivo.platform.passwordTooShort", null,
						detail.getParameters().get("minimumLength"));
				messages.add(msg);
			} else if (detail.getErrorCode().equals("INSUFFICIENT_CHARACTERS")) {
				Map<String, Object> params = detail.getParameters();
				Object char_type = params.get("characterType");

				if (char_type.equals("digit")) {
					msg = localizedMessages.getMessage("dravivo.platform.missingDigit");
					messages.add(msg);
				} else if (char_type.equals("non-alphanumeric")) {
					msg = localizedMessages.getMessage("dravivo.platform.missingSymbol", null,
							params.get("validCharacters"));
					messages.add(msg);
				} else if (char_type.equals("uppercase")) {
					msg = localizedMessages.getMessage("dravivo.platform.missingUppercase");
					messages.add(msg);
				} else if (char_type.equals("lowercase")) {
					msg = localizedMessages.getMessage("dravivo.platform.missingLowercase");
					messages.add(msg);
				}
			}
		}
		// Entries are joined with a newline followed by " - ": a generic message G and a too-short
		// message S become G, newline, " - ", S.
		String joinedMessage = Joiner.on("\n" + " - ").join(messages);
		return joinedMessage;
	}

	private static PrivilegedAction<PasswordValidator> initializePasswordValidator(final List<Rule> rules) {
		// run delegates to createValidator, which builds a validator over the rule list captured
		// from the caller.
		return new PrivilegedAction<PasswordValidator>() {
			public PasswordValidator createValidator() {
				return new PasswordValidator(rules);
			}

			@Override
			public PasswordValidator run() {
				return createValidator();
			}
		};
	}
}

/*
 * Checks candidate passwords against the project's password policy using the vt-password rule
 * classes. verify is the check run when a hashed member's value is set: it does nothing at the
 * CHECKNOTHING security level, for members other than Password on a System.User type, or for
 * anonymous users, and otherwise throws a UserException carrying a per-field message.
 * getVerifiedPasswordErrorMessage applies the same policy without those gates and returns the
 * message instead of throwing. Every call builds a fresh validator from the current policy
 * settings.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.dravivo.core.component.LocalComponent;
import com.dravivo.core.objectmanagement.DataValidationInfo;
import com.dravivo.MessageHelper;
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

	private final IDravivoObject mxObject;
	private final String memberName;
	private final LocalComponent component;

	public PasswordStrengthVerifier(LocalComponent component, IDravivoObject mxObject, String memberName) {
		this.component = component;
		this.mxObject = mxObject;
		this.memberName = memberName;
	}
	
	/**
	 * Returns normally when the value passes or when no check applies. Both the user type and the
	 * member name must match before any rule runs.
	 */
	public void verify(String theValue, IContext context) {
		ModelProjectSecurity projSecurity = component.projectStore().getSecurity();
		if (projSecurity.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING)
			return;
		
		// IsAnonymous is read with a system context, so skipping anonymous accounts does not
		// depend on the caller's read rights.
		if(component.core().isSubClassOf("System.User", mxObject.getType()) && memberName.equals("Password")) {
			// don't do password verification on anonymous accounts
			if((Boolean) mxObject.getValue(component.core().createSystemContext(), "IsAnonymous"))
				return;
			
			RuleResult verifiedPasswordResult = getVerifiedPasswordResult(projSecurity, theValue);
				
			if (!verifiedPasswordResult.isValid())
				throwUserException(verifiedPasswordResult, context);
		}
	}
	
	/**
	 * Unlike verify, this ignores the security level and the object type. It returns null when the
	 * value passes and the joined message text otherwise.
	 */
	public static String getVerifiedPasswordErrorMessage(LocalComponent component, String theValue, IContext context) {
		ModelProjectSecurity projSecurity = component.projectStore().getSecurity();
		RuleResult verifiedPasswordResult = getVerifiedPasswordResult(projSecurity, theValue);
		if(verifiedPasswordResult.isValid())
			return null;
		else
			return getErrorMessage(component, verifiedPasswordResult, context);
		
	}
	/**
	 * A minimum-length rule is always included, plus one characteristics rule when any character
	 * class is required. Each required class demands at least one character. The required count
	 * equals the number of classes, so all of them must be present: requiring a digit and mixed
	 * case gives three sub-rules, and the password then needs a digit, an uppercase letter and a
	 * lowercase letter.
	 */
	private static RuleResult getVerifiedPasswordResult(
			ModelProjectSecurity projSecurity, String theValue) {
		ModelPasswordPolicySettings ps = projSecurity.getPasswordPolicySettings();
		
		
		LengthRule lengthRule = new LengthRule();
		
		lengthRule.setMinimumLength(ps.getMinimumLength());
		
		CharacterCharacteristicsRule ccRule = new CharacterCharacteristicsRule();
		if (ps.getRequireDigit())
			ccRule.getRules().add(new DigitCharacterRule(1));
		
		if(ps.getRequireMixedCase()) {
			ccRule.getRules().add(new UppercaseCharacterRule(1));
			ccRule.getRules().add(new LowercaseCharacterRule(1));
		}
		
		if (ps.getRequireSymbol())
			ccRule.getRules().add(new NonAlphanumericCharacterRule(1));
		
		int numOccurances = ccRule.getRules().size();
		// When no class is required, the count is left at its default and the characteristics rule
		// is also left out of the list below.
		if(numOccurances > 0) // all required characteristics must be met
			ccRule.setNumberOfCharacteristics(numOccurances);
		
		List<Rule> rules = Lists.newArrayList();
		rules.add(lengthRule);
		if(numOccurances > 0)
			rules.add(ccRule);
		
		// The validator is built inside doPrivileged, so under a security manager its construction
		// runs with this code's own permissions rather than those of its callers.
		PasswordValidator pwValidator = AccessController.doPrivileged(initializePasswordValidator(rules));
		RuleResult result = pwValidator.validate(new PasswordData(new Password(theValue)));
		return result;
	}

	/**
	 * The message is attached to this member's field in validation info keyed by the object's id,
	 * so the error is reported against the Password field.
	 */
	private void throwUserException(RuleResult verifiedPasswordResult, IContext context) {
		DataValidationInfo dv =  new DataValidationInfo(mxObject.getId().toLong());
		String errorMessage = getErrorMessage(component, verifiedPasswordResult, context);
		dv.addErrorField(memberName, errorMessage);
		throw new UserException(dv);
		
	}

	/**
	 * The message starts with the generic invalid-password text and adds one localized line per
	 * failing rule detail. Error codes or character types not handled here add nothing. Because of
	 * the joiner, two failures give the generic line followed by two lines, each starting with " -
	 * ".
	 */
	private static String getErrorMessage(LocalComponent component, RuleResult verifiedPasswordResult, IContext context) {
		List<String> messages = Lists.newArrayList();
		MessageHelper mh = new MessageHelper(component, context);
		messages.add(mh.getMessage("dravivo.platform.invalidPassword"));
		
		for (RuleResultDetail detail : verifiedPasswordResult.getDetails()) {
			// For TOO_SHORT, the configured minimum is taken from the detail's minimumLength
			// parameter and inserted into the message.
			if (detail.getErrorCode().equals("TOO_SHORT"))
				messages.add(mh.getMessage("dravivo.platform.passwordTooShort", null, detail.getParameters().get("minimumLength")));				
			else if (detail.getErrorCode().equals("INSUFFICIENT_CHARACTERS")) {
				Map<String, Object> params = detail.getParameters();
				 Object characterType  = params.get("characterType");
				 if(characterType.equals("digit"))
					 messages.add(mh.getMessage("dravivo.platform.missingDigit"));					 
				 else if(characterType.equals("non-alphanumeric"))
					 messages.add(mh.getMessage("dravivo.platform.missingSymbol", null, params.get("validCharacters")));
				 else if(characterType.equals("uppercase"))
					 messages.add(mh.getMessage("dravivo.platform.missingUppercase"));
				 else if(characterType.equals("lowercase")) 
					 messages.add(mh.getMessage("dravivo.platform.missingLowercase"));
			}
		}
		
		 return Joiner.on( "\n - " ).join(messages);
	}
	
	private static PrivilegedAction<PasswordValidator> initializePasswordValidator(final List<Rule> rules) {
	    PrivilegedAction<PasswordValidator> action = new PrivilegedAction<PasswordValidator>() {
	      @Override public PasswordValidator run() {
	    		return createValidator();
	      }

			public PasswordValidator createValidator() {
				return new PasswordValidator(rules);
			}
	    };
	    return action;
	 }

}

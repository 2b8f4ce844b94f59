/*
 * Checks a candidate password against the project's password policy and turns any failures into a
 * localized, multi-line message. verify is the guarded entry point, bound through the constructor
 * to one object member. It does nothing unless security checking is on, the object's type passes
 * the System.User check, the member is Password and the user is not anonymous, and it reports a
 * failure by throwing a UserException. getVerifiedPasswordErrorMessage skips those guards and
 * returns the message or null. Both build the rules through getVerifiedPasswordResult and the text
 * through getErrorMessage.
 */
package com.dravivo.core.objectmanagement.member;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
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
   * Object whose member is being set; read for its type, its IsAnonymous flag and its id.
   */
  private final IDravivoObject mxObject;
  /**
   * Only the exact name "Password" triggers a check in verify.
   */
  private final String memberName;
  /**
   * Source of the project security settings, the type hierarchy check and the message lookup.
   */
  private final LocalComponent component;

  public PasswordStrengthVerifier(LocalComponent component, IDravivoObject mxObject, String memberName) {
    this.component = component;
    this.mxObject = mxObject;
    this.memberName = memberName;
  }

  /**
   * Returns normally when the password passes or when any guard skips the check; throws a
   * UserException only on a policy failure.
   */
  public void verify(String password, IContext context) {

    // The security level and the password policy both come from this one settings object, fetched
    // again on each call.
    ModelProjectSecurity security = component.projectStore().getSecurity();
    
    // Under CHECKNOTHING no password rule is applied at all.
    if (security.getSecurityLevel() == ModelSecurityLevel.CHECKNOTHING)
      return;

    // Only types that the core's isSubClassOf accepts for System.User are checked; any other type
    // or member passes unchecked.
    if (component.core().isSubClassOf("System.User", mxObject.getType())) {
      if (memberName.equals("Password")) {
        
        if((Boolean)mxObject.getValue(context.getSudoContext(), "IsAnonymous"))
        { 
          // no need to verify the password of anonymous users
          return;
        }

        RuleResult result = getVerifiedPasswordResult(security, password);
        
        if (!result.isValid())
          throwUserException(result, context);

        return;
      }
    }
  }

  /**
   * Applies the policy without the security-level, user-type or anonymous guards of verify, and
   * returns null when the password passes.
   */
  public static String getVerifiedPasswordErrorMessage(LocalComponent component, String password, IContext context)
  {
    ModelProjectSecurity security = component.projectStore().getSecurity();
    RuleResult result = getVerifiedPasswordResult(security, password);

    if(result.isValid())
      return null;
    
    return getErrorMessage(component, result, context);
  }

  /**
   * Builds a fresh validator from the current settings on every call. Each enabled characteristic
   * requires at least one character, and mixed case adds two rules. For example, requireDigit with
   * requireMixedCase gives three rules, so "Passw0rd" passes while "password1" fails for lack of
   * an uppercase letter.
   */
  private static RuleResult getVerifiedPasswordResult(
      ModelProjectSecurity security, String password) {
    ModelPasswordPolicySettings settings = security.getPasswordPolicySettings();
    
    LengthRule lengthRule = new LengthRule();
    lengthRule.setMinimumLength(settings.getMinimumLength());
    
    CharacterCharacteristicsRule characteristicsRule = new CharacterCharacteristicsRule();
    if (settings.getRequireDigit())
      characteristicsRule.getRules().add(new DigitCharacterRule(1));

    if (settings.getRequireMixedCase()) {
      characteristicsRule.getRules().add(new UppercaseCharacterRule(1));
      characteristicsRule.getRules().add(new LowercaseCharacterRule(1));
    }
    
    if (settings.getRequireSymbol())
      characteristicsRule.getRules().add(new NonAlphanumericCharacterRule(1));
    
    // Requiring as many characteristics as there are rules makes every enabled one mandatory
    // instead of any subset of them.
    int charateristicsCount = characteristicsRule.getRules().size();
    if (charateristicsCount > 0)
      characteristicsRule.setNumberOfCharacteristics(charateristicsCount);

    List<Rule> rules = Lists.newArrayList();
    // The length rule is always added, with whatever minimum the settings hold.
    rules.add(lengthRule);
    
    // the characteristics rule is only used when at least one characteristic is required
    if (charateristicsCount > 0)
      rules.add(characteristicsRule);
    
    PrivilegedAction<PasswordValidator> privilegedAction = initializePasswordValidator(rules);
    
    // doPrivileged runs the construction with this class's own permissions, so less-privileged
    // callers on the stack do not cause a security failure there.
    PasswordValidator validator = AccessController.doPrivileged(privilegedAction);
    return validator.validate(new PasswordData(new Password(password)));
  }

  /**
   * Attaches the joined message to memberName in a DataValidationInfo keyed by the object's id as
   * a long, then always throws.
   */
  private void throwUserException(RuleResult result, IContext context) {
    DataValidationInfo info = new DataValidationInfo(mxObject.getId().toLong());
    String errorMsg = getErrorMessage(this.component, result, context);

    info.addErrorField(memberName, errorMsg);

    throw new UserException(info);
  }

  /**
   * Starts with the generic invalid-password text, then adds one line per recognized detail; other
   * error codes or character types add nothing. For a short password without a digit, the joined
   * result reads: the header, then " - " and the too-short text with its minimum, then " - " and
   * the missing-digit text.
   */
  private static String getErrorMessage(LocalComponent component, RuleResult result, IContext context) {
    List<String> errorMsgs = Lists.newArrayList();
    InvalidPasswordMessages messages = new InvalidPasswordMessages(component, context);

    errorMsgs.add(messages.getInternationalizedString("dravivo.platform.invalidPassword"));
    for (RuleResultDetail detail : result.getDetails()) {
      // TOO_SHORT carries the configured minimum under minimumLength, which is passed into the
      // message.
      if (detail.getErrorCode().equals("TOO_SHORT")) {
        errorMsgs.add(messages.getInternationalizedString("dravivo.platform.passwordTooShort", null, detail.getParameters().get("minimumLength")));
      } else if (detail.getErrorCode().equals("INSUFFICIENT_CHARACTERS")) {
        Map<String, ?> parameters = detail.getParameters();
        // Each INSUFFICIENT_CHARACTERS detail is mapped by its characterType to the missing-digit,
        // symbol, uppercase or lowercase message.
        Object characterType = parameters.get("characterType");

        if(characterType.equals("digit"))
          errorMsgs.add(messages.getInternationalizedString("dravivo.platform.missingDigit"));
        else if(characterType.equals("non-alphanumeric"))
          errorMsgs.add(messages.getInternationalizedString("dravivo.platform.missingSymbol", null, parameters.get("validCharacters"))); // symbols reported by the violated rule
        else if(characterType.equals("uppercase"))
          errorMsgs.add(messages.getInternationalizedString("dravivo.platform.missingUppercase"));
        else if(characterType.equals("lowercase"))
          errorMsgs.add(messages.getInternationalizedString("dravivo.platform.missingLowercase"));
      }
    }
    return Joiner.on("\n - ").join(errorMsgs);
  }

  /**
   * Defers construction until doPrivileged calls run; the anonymous class captures the list, which
   * is why the parameter is final.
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

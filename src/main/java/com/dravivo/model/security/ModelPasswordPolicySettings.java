/*
 * Password policy of the project: a minimum length plus three flags for required character
 * classes, all read-only through getters.
 */
package com.dravivo.model.security;

import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.util.UUID;

/**
 * The password policy of the project.
 */
public class ModelPasswordPolicySettings extends ModelElement {

    /**
     * Field defaults are 0 and false, so a policy whose values are never assigned demands no
     * length and no character classes.
     */
    @ModelProperty(name = "MinimumLength")
    private int minimumLength;

    @ModelProperty(name = "RequireDigit")
    private boolean requireDigit;

    /**
     * The project store lists two matching system messages for this flag, one for a missing
     * uppercase letter and one for a missing lowercase letter.
     */
    @ModelProperty(name = "RequireMixedCase")
    private boolean requireMixedCase;

    @ModelProperty(name = "RequireSymbol")
    private boolean requireSymbol;

    public ModelPasswordPolicySettings(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    public boolean getRequireDigit() {
        return requireDigit;
    }

    public boolean getRequireMixedCase() {
        return requireMixedCase;
    }

    public boolean getRequireSymbol() {
        return requireSymbol;
    }
}

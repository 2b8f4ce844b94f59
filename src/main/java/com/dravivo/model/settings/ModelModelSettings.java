/*
 * Runtime settings of the model: lifecycle microflows, the password hash algorithm, decimal
 * rounding, time zones, first day of week and session policy. Two getters turn stored model enums
 * into runtime values: the hash algorithm into its configuration string, and the rounding mode
 * into a java.math.RoundingMode that also feeds the decimal math context.
 */
package com.dravivo.model.settings;

import com.dravivo.model.projects.ModelHashAlgorithmType;
import com.dravivo.modelstorage.ModelElement;
import com.dravivo.modelstorage.ModelProperty;

import java.math.MathContext;
import java.math.RoundingMode;
import java.util.UUID;

/**
 * The runtime settings of the model.
 */
public class ModelModelSettings extends ModelElement {

    @ModelProperty(name = "AfterStartupMicroflow")
    private String afterStartupMicroflow;

    @ModelProperty(name = "BeforeShutdownMicroflow")
    private String beforeShutdownMicroflow;

    @ModelProperty(name = "HealthCheckMicroflow")
    private String healthCheckMicroflow;

    @ModelProperty(name = "HashAlgorithm")
    private ModelHashAlgorithmType hashAlgorithm;

    @ModelProperty(name = "RoundingMode")
    private ModelRoundingMode decimalRoundingMode;

    @ModelProperty(name = "DefaultTimeZoneCode")
    private String defaultTimeZoneCode;

    @ModelProperty(name = "ScheduledEventTimeZoneCode")
    private String scheduledEventTimeZoneCode;

    @ModelProperty(name = "FirstDayOfWeek")
    private ModelFirstDayOfWeekEnum firstDayOfWeek;

    @ModelProperty(name = "AllowUserMultipleSessions")
    private boolean allowUserMultipleSessions;

    public ModelModelSettings(UUID id, ModelElement container) {
        super(container);
        this.id = id;
    }

    public String getAfterStartupMicroflow() {
        return afterStartupMicroflow;
    }

    public String getBeforeShutdownMicroflow() {
        return beforeShutdownMicroflow;
    }

    public String getHealthCheckMicroflow() {
        return healthCheckMicroflow;
    }

    /**
     * The hash algorithm as the runtime configuration (HashAlgorithm) takes it, e.g. "BCrypt".
     */
    public String getRuntimeHashAlgorithm() {
        // Needs hashAlgorithm to be set, because the enum's stringValue is called directly on the
        // field.
        return hashAlgorithm.stringValue();
    }

    public RoundingMode getDecimalRoundingMode() {
        // Only HALFEVEN maps to banker's rounding; every other stored mode falls to HALF_UP, so
        // 2.5 rounds to 2 under HALFEVEN but to 3 otherwise. Needs a stored mode, as a switch on
        // null throws NullPointerException.
        switch (decimalRoundingMode) {
            case HALFEVEN:
                return RoundingMode.HALF_EVEN;
            default:
                return RoundingMode.HALF_UP;
        }
    }

    /**
     * The math context of decimal calculations: 34 digits, rounded with the model's rounding mode.
     */
    public MathContext getDecimalMathContext() {
        // Reuses the precision of DECIMAL128 but replaces its fixed HALF_EVEN with the model's
        // mode, so the two can differ only when a result's discarded part is exactly half.
        return new MathContext(MathContext.DECIMAL128.getPrecision(), getDecimalRoundingMode());
    }

    public String getDefaultTimeZoneCode() {
        return defaultTimeZoneCode;
    }

    public String getScheduledEventTimeZoneCode() {
        return scheduledEventTimeZoneCode;
    }

    public ModelFirstDayOfWeekEnum getFirstDayOfWeek() {
        return firstDayOfWeek;
    }

    public boolean getAllowUserMultipleSessions() {
        return allowUserMultipleSessions;
    }
}

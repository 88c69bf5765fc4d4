package app.util;

public abstract class ConditionLogic {
    // True when neither flag is set, when forced, or when each set flag has its matching requirement met.
    public static final boolean evaluateCondition(boolean firstFlag, boolean secondFlag, boolean firstMet, boolean secondMet, boolean forced) {
        if (!firstFlag && !secondFlag) {
            return true;
        }
        if (forced) {
            return true;
        }
        if (firstFlag && !firstMet) {
            return false;
        }
        if (secondFlag && !secondMet) {
            return false;
        }
        return true;
    }
}

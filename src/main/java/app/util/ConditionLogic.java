package app.util;

public abstract class ConditionLogic {
    // True when neither flag is set, when forced, or when each set flag has its matching requirement met.
    public static final boolean evaluateCondition(boolean z, boolean z2, boolean z3, boolean z4, boolean z5) {
        if (!z && !z2) {
            return true;
        }
        if (z5) {
            return true;
        }
        if (z && !z3) {
            return false;
        }
        if (z2 && !z4) {
            return false;
        }
        return true;
    }
}

/* Stand-in for the engine's runtime (not the engine): a value, an int, a double or a string. */
package Expressions;

public class CValue {
    private Object value;

    public CValue(int value) {
        this.value = value;
    }

    public CValue(double value) {
        this.value = value;
    }

    public CValue(String value) {
        this.value = value;
    }

    public void forceInt(int value) {
        this.value = value;
    }

    public void forceDouble(double value) {
        this.value = value;
    }

    public void forceString(String value) {
        this.value = value;
    }

    public int getInt() {
        return ((Number) value).intValue();
    }

    public double getDouble() {
        return ((Number) value).doubleValue();
    }

    public String getString() {
        return (String) value;
    }
}

package app.json;

import java.math.BigInteger;
import java.util.Objects;

import com.google.gson.JsonElement;
import com.google.gson.internal.LazilyParsedNumber;

/**
 * <p>A class representing a Json primitive value. A primitive value
 * is either a String, a Number or a Boolean.</p>
 */
@SuppressWarnings("unused")
public final class JsonPrimitive
        extends JsonElement
{
    //
    // Fields
    //
    
    /**
     * Value.
     */
    public final Object value;
    
    /**
     * Checks whether the specified primitive represents an integral value (e.g longs, shorts).
     *
     * @return true if it does, false otherwise.
     */
    public static boolean isIntegral(final JsonPrimitive primitive) {
        final Object value = primitive.value;
        if (value instanceof Number) {
            final Number number = (Number) value;
            return number instanceof BigInteger || number instanceof Long || number instanceof Integer
                   || number instanceof Short || number instanceof Byte;
        }
        return false;
    }
    
    //
    // Constructor
    //
    
    /**
     * Constructor.
     */
    public JsonPrimitive(final Boolean bool)
    {
        this.value = Objects.requireNonNull(bool);
    }
    
    /**
     * Constructor.
     */
    public JsonPrimitive(final Number number)
    {
        this.value = Objects.requireNonNull(number);
    }
    
    /**
     * Constructor.
     */
    public JsonPrimitive(final String string)
    {
        this.value = Objects.requireNonNull(string);
    }
    
    //
    // Object
    //
    
    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(final Object obj)
    {
        if (obj == this) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        final JsonPrimitive other = (JsonPrimitive) obj;
        if (value == null) {
            return other.value == null;
        }
        
        if (isIntegral(this) && isIntegral(other)) {
            return getAsNumber().longValue() == other.getAsNumber().longValue();
        }
        
        if (value instanceof Number && other.value instanceof Number) {
            final double a = getAsNumber().doubleValue();
            final double b = other.getAsNumber().doubleValue();
            // Two NaN values are treated as equal.
            return a == b || (Double.isNaN(a) && Double.isNaN(b));
        }
        return value.equals(other.value);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        if (value == null) {
            return 31;
        }
        
        if (isIntegral(this)) {
            // Hashed as a double, as equals compares an integral value with a floating-point one.
            final long intValue = Double.doubleToLongBits(getAsNumber().longValue());
            return (int) (intValue ^ (intValue >>> 32));
        }
        
        if (value instanceof Number) {
            final long doubleValue = Double.doubleToLongBits(getAsNumber().doubleValue());
            return (int) (doubleValue ^ (doubleValue >>> 32));
        }
        return value.hashCode();
    }
    
    //
    // JsonElement
    //
    
    /**
     * Returns this: a primitive value is immutable.
     */
    @Override
    public JsonPrimitive deepCopy()
    {
        return this;
    }
    
    /**
     * Returns the boolean value.
     *
     * @return The boolean value.
     */
    public boolean getAsBoolean()
    {
        if (isBoolean()) {
            return (Boolean) value;
        } else {
            return Boolean.parseBoolean(getAsString());
        }
    }
    
    /**
     * Returns the value as a Number (allows Lazy evaluation) if not a boolean.
     *
     * @return The value as a Number (allows Lazy evaluation) if not a boolean.
     */
    public Number getAsNumber()
    {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof String) {
            return new LazilyParsedNumber((String) value);
        } else {
            throw new UnsupportedOperationException("Primitive is neither a number nor a string");
        }
    }
    
    /**
     * Returns the value as a string.
     *
     * @return The value as a string.
     */
    public String getAsString()
    {
        if (value instanceof String) {
            return (String) value;
        } else if (isNumber()) {
            return getAsNumber().toString();
        } else if (isBoolean()) {
            return value.toString();
        } else {
            throw new AssertionError("Unexpected value type: " + value.getClass());
        }
    }
    
    /**
     * Whether the value is a Boolean.
     *
     * @return true if the value is a Boolean. Otherwise, false.
     */
    public boolean isBoolean()
    {
        return value instanceof Boolean;
    }
    
    /**
     * Whether the value is a Number.
     *
     * @return true if the value is a Number. Otherwise, false.
     */
    public boolean isNumber()
    {
        return value instanceof Number;
    }
    
    /**
     * Whether the value is a String.
     *
     * @return true if the value is a String. Otherwise, false.
     */
    public boolean isString()
    {
        return value instanceof String;
    }
}

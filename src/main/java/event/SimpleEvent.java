/*
 * Immutable Event holding an optional code, a required payload and a required priority. The
 * product data and context arguments are not stored, and their getters return null. Equality and
 * hashing cover only code, payload and priority, so an instance equals any Event whose three
 * values match.
 */
package event;

public final class SimpleEvent extends Event {
    public final Integer code;
    public final Object payload;
    public final Priority priority;

    public SimpleEvent(Integer code, Object payload, Priority priority, ProductData productData, EventContext eventContext) {
        this.code = code;
        // Payload is checked before priority, so when both are null the error names the payload.
        if (payload != null) {
            this.payload = payload;
            if (priority != null) {
                this.priority = priority;
            } else {
                throw new NullPointerException("Null priority");
            }
        } else {
            throw new NullPointerException("Null payload");
        }
    }

    @Override
    public Integer getCode() {
        return this.code;
    }

    @Override
    public ProductData getProductData() {
        return null;
    }

    @Override
    public Object getPayload() {
        return this.payload;
    }

    @Override
    public Priority getPriority() {
        return this.priority;
    }

    @Override
    public EventContext getEventContext() {
        return null;
    }

    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof Event) {
            Event other = (Event)o;
            // A null code matches only a null code; payload and priority cannot be null here
            // because the constructor rejects them.
            if ((this.code == null ? other.getCode() == null : this.code.equals(other.getCode())) && this.payload.equals(other.getPayload()) && this.priority.equals(other.getPriority())) {
                other.getProductData();
                other.getEventContext();
                return true;
            }
        }

        return false;
    }

    public int hashCode() {
        // Mixes code, payload and priority with the multiplier 1000003; a null code contributes 0.
        int h = this.code == null ? 0 : this.code.hashCode();
        h = (h ^ 1000003) * 1000003;
        h ^= this.payload.hashCode();
        h = (h * 1000003) ^ this.priority.hashCode();
        // 1000003 * 1000003 (overflowed)
        return h * -721379959;
    }

    public String toString() {
        return "Event{code=" + this.code + ", payload=" + this.payload + ", priority=" + this.priority + ", productData=" + null + ", eventContext=" + null + "}";
    }
}

/*
 * Wraps a required, non-null name string as a value object whose equality, hash and text form
 * depend only on that name.
 */
package event;

public final class Encoding {
    public final String name;

    /**
     * Rejecting null here lets equals and hashCode use name without checks.
     */
    public Encoding(String name) {
        if (name != null) {
            this.name = name;
        } else {
            throw new NullPointerException("name is null");
        }
    }

    public static Encoding of(String str) {
        return new Encoding(str);
    }

    public String getName() {
        return this.name;
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Encoding)) {
            return false;
        }
        Encoding that = (Encoding)o;
        return this.name.equals(that.name);
    }

    public int hashCode() {
        // XOR with 1000003 keeps the hash distinct from the bare string hash.
        return this.name.hashCode() ^ 1000003;
    }

    public String toString() {
        return "Encoding{name=\"" + this.name + "\"}";
    }
}

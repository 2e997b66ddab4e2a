package event;

/**
 * Data about the product an Event belongs to; Event carries it, nothing reads its content.
 */
public final class ProductData {
}

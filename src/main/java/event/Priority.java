/*
 * Three priority levels; the Event factories use DEFAULT and HIGHEST.
 */
package event;

public enum Priority {
    DEFAULT,
    VERY_LOW,
    HIGHEST;
}

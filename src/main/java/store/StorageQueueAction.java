/*
 * The kinds of change a queue reports to its listeners.
 */
package store;

public enum StorageQueueAction
{
    Add,
    Remove,
    RemoveAll,
    Update
}

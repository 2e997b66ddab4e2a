/*
 * Four access decisions: allow, indecisive, block inaccessible or block all.
 */
package app.json;

public enum AccessDecision
{
    ALLOW,
    INDECISIVE,
    BLOCK_INACCESSIBLE,
    BLOCK_ALL;
    
    AccessDecision() { }
}

/*
 * Receives debug messages from the consent classes and discards them.
 */
package net.soldarix.consentrequester;

final class Utils
{
    static void DebugLog(String message)
    {
    }
}

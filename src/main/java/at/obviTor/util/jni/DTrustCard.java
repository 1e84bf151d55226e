/*
 * Adds no members to SCard; the protected constructor limits creation to this package and
 * subclasses.
 */
package at.obviTor.util.jni;

public class DTrustCard extends SCard
{
    protected DTrustCard() {}
}

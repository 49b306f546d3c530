// Stand-in for the Play services task type (obfuscated Task) that the Remote Config stand-in's
// fetch returns: it is already complete, so a listener runs at once.
package unnamed;

public class nq<T>
{
    private final boolean successful;

    public nq(boolean successful)
    {
        this.successful = successful;
    }

    /**
     * isSuccessful (RemoteConfigManager.fetch).
     */
    public boolean b()
    {
        return successful;
    }

    /**
     * addOnCompleteListener (RemoteConfigManager.fetch): the task is complete, so the listener
     * runs now.
     */
    public nq<T> a(nl<T> listener)
    {
        listener.a(this);
        return this;
    }
}

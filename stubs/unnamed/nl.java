// Stand-in for the Play services completion listener (obfuscated OnCompleteListener) that
// RemoteConfigManager hands to the Remote Config stand-in's fetch task (nq).
package unnamed;

public interface nl<T>
{
    /**
     * onComplete.
     */
    void a(nq<T> task);
}

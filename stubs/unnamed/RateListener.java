// Stand-in for the com.zjsoft.rate library's listener, which RateUsHelper implements: the
// callbacks of the rate dialog (com.zjsoft.rate.d).
package unnamed;

public interface RateListener
{
    void onLogEvent(String category, String action, String label);

    void onError(Throwable throwable);

    void onRatingChanged(int rating);

    void onRated();

    void onFeedbackSent();

    void onManualFeedback();

    void onCancelled(int reason);
}

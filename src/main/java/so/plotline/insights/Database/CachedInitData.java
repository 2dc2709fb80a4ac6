/*
 * Carries the body of the last cached init response, which may be null.
 */
package so.plotline.insights.Database;

public class CachedInitData {
    public String oldResponseBody;
}

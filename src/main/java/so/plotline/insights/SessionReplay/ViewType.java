package so.plotline.insights.SessionReplay;

// View kinds that session recording can mask
public enum ViewType {
    INPUT,
    TEXT,
    IMAGE,
    WEBVIEW
}

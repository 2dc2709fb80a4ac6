/*
 * Value object holding the font family, URL and weight taken from a StyleSettings. equals and
 * hashCode use the same three fields, so equal requests can serve as one HashMap key or Set
 * element.
 */
package so.plotline.insights.Models;

import java.util.Objects;

public class FontRequest {
    public String fontFamily;
    public String fontURL;
    public Integer fontWeight;

    public FontRequest(StyleSettings styleSettings) {
        this.fontFamily = styleSettings.fontFamily;
        this.fontURL = styleSettings.fontURL;
        this.fontWeight = styleSettings.fontWeight;
    }

    /**
     * True when either a URL or a family name is non-empty; a weight alone does not count, e.g.
     * family "", URL null and weight 700 gives false.
     */
    public boolean hasCustomFont() {
        return (fontURL != null && !fontURL.isEmpty()) || (fontFamily != null && !fontFamily.isEmpty());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FontRequest)) return false;
        FontRequest other = (FontRequest) o;
        return Objects.equals(fontFamily, other.fontFamily) && Objects.equals(fontURL, other.fontURL)
                && Objects.equals(fontWeight, other.fontWeight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(fontFamily, fontURL, fontWeight);
    }
}

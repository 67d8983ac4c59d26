// Stand-in for the host platform: builds button metadata.
package kd.hr.hbp.common.control;

import kd.bos.metadata.form.control.ButtonAp;

public final class HRButtonAp {
    private HRButtonAp() {
    }

    public static class Builder {
        private final ButtonAp ap = new ButtonAp();

        public Builder(String key) {
            ap.setKey(key);
        }

        private Builder style(String name, Object value) {
            ap.getStyles().put(name, value);
            return this;
        }

        public Builder setName(String name) {
            ap.setName(name);
            return this;
        }

        public Builder setGrow(int grow) {
            return style("grow", grow);
        }

        public Builder setMarginTop(String value) {
            return style("marginTop", value);
        }

        public Builder setMarginBottom(String value) {
            return style("marginBottom", value);
        }

        public Builder setMarginLeft(String value) {
            return style("marginLeft", value);
        }

        public Builder setMarginRight(String value) {
            return style("marginRight", value);
        }

        public Builder setWidth(String value) {
            return style("width", value);
        }

        public Builder setPaddingLeft(String value) {
            return style("paddingLeft", value);
        }

        public Builder setPaddingRight(String value) {
            return style("paddingRight", value);
        }

        public ButtonAp build() {
            return ap;
        }
    }
}

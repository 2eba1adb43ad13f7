package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

/**
 * Stand-in for the platform's description of a button, added to a container at run time.
 */
public class ButtonAp extends ControlAp<ButtonAp> {
    private String customeStyles;

    public String getCustomeStyles() {
        return customeStyles;
    }

    public void setCustomeStyles(String customeStyles) {
        this.customeStyles = customeStyles;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("type", "button");
        map.put("customeStyles", customeStyles);
        return map;
    }
}

/*
 * Makes the alpha of all of a ViewGroup's children animatable as one float property, storing the
 * last value in a view tag so get can return it while set applies it to each current child.
 */
package animation;

import android.util.Property;
import android.view.ViewGroup;

import com.fentavik.xboxlivefriends.lite.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String name) {
        super(Float.class, name);
    }

    public Float getChildrenAlpha(ViewGroup viewGroup) {
        // A group that was never set has no tag, so it reads as fully opaque 1.0.
        Float alpha = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
        return alpha != null ? alpha : Float.valueOf(1.0f);
    }

    public void setChildrenAlpha(ViewGroup viewGroup, Float value) {
        float alpha = value.floatValue();
        // The tag is written before the children so a later get returns this value; children added
        // after this call keep their own alpha.
        viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, value);
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            viewGroup.getChildAt(i).setAlpha(alpha);
        }
    }

    @Override
    public Float get(ViewGroup viewGroup) {
        return getChildrenAlpha(viewGroup);
    }

    @Override
    public void set(ViewGroup viewGroup, Float value) {
        setChildrenAlpha(viewGroup, value);
    }
}

package animation;

import android.util.Property;
import android.view.ViewGroup;

import com.fentavik.xboxlivefriends.lite.R;

public class ChildrenAlphaProperty extends Property<ViewGroup, Float> {
    public static final Property<ViewGroup, Float> CHILDREN_ALPHA = new ChildrenAlphaProperty("childrenAlpha");

    private ChildrenAlphaProperty(String str) {
        super(Float.class, str);
    }

    /**
     * Reads back the value last stored in the tag, or 1 if none was ever set. It does not inspect
     * the children.
     */
    public Float getChildrenAlpha(ViewGroup viewGroup) {
        Float f = (Float) viewGroup.getTag(R.id.mtrl_internal_children_alpha_tag);
        return f != null ? f : Float.valueOf(1.0f);
    }

    /**
     * The value must be non-null. Only children present now are updated, so views added later keep
     * their own alpha.
     */
    public void setChildrenAlpha(ViewGroup viewGroup, Float f) {
        float alpha = f.floatValue();
        viewGroup.setTag(R.id.mtrl_internal_children_alpha_tag, f);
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
    public void set(ViewGroup viewGroup, Float f) {
        setChildrenAlpha(viewGroup, f);
    }
}

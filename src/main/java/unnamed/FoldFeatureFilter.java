package unnamed;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FoldFeatureFilter extends LambdaBase implements UnaryFunction {
    public static final FoldFeatureFilter INSTANCE = new FoldFeatureFilter(1);

    public FoldFeatureFilter(int arity) {
        super(arity);
    }

    // a feature is invalid unless it is a fold (type 1) with a non-empty bounds rectangle
    public final Boolean isInvalid(SidecarDisplayFeature sidecarDisplayFeature) {
        return Boolean.valueOf((sidecarDisplayFeature.getType() != 1) || sidecarDisplayFeature.getRect().width() == 0 || sidecarDisplayFeature.getRect().height() == 0);
    }

    @Override
    public final Object invoke(Object obj) {
        // Returns Boolean.TRUE for features that should be dropped.
        return isInvalid((SidecarDisplayFeature) obj);
    }
}

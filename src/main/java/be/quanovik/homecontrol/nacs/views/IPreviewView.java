/*
 * Defines the three calls shared by the preview views: start showing a preview of a Vds, pause it,
 * and set its visibility.
 */
package be.quanovik.homecontrol.nacs.views;

import be.quanovik.homecontrol.models.Vds;

/**
 * Common interface of the views that show a preview of a {@link Vds}.
 */
public interface IPreviewView {

    public void start(Vds vds);
    public void onPause();
    public void setVisibility(int visibility);
}

/*
 * A list row for a video recording that shows its formatted date, a caller-supplied title and
 * subtitle, and a preview image that is visible only while the recording is unseen. bind does all
 * the work. It reads the time as seconds, shifts it by the default time zone offset and formats it
 * with either the today format or the other-day recording format.
 */
package be.quanovik.homecontrol.views.nacs;

import android.content.Context;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.models.VideoRecording;

import butterknife.BindView;
import butterknife.ButterKnife;

import java.util.Date;
import java.util.TimeZone;

public class VideoRecordingsListItem extends RelativeLayout {

    @BindView(R.id.img_preview)
    ImageView mImgPreview;

    @BindView(R.id.txt_title)
    TextView mTxtTitle;

    @BindView(R.id.txt_subtitle)
    TextView mTxtSubTitle;

    @BindView(R.id.txt_date)
    TextView mTxtDate;

    //
    // CONSTRUCTORS
    //

    public VideoRecordingsListItem(final Context context) {
        super(context);
    }

    public VideoRecordingsListItem(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    //
    // OVERRIDE BASECLASS BEHAVIOR
    //

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ButterKnife.bind(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    //
    // PUBLIC METHODS
    //

    public void bind(final VideoRecording video, final String title, final String subTitle) {
        // Date/Time

        long time = video.getTime() * 1000L;
        // The model time is in seconds, so it is scaled to milliseconds before the zone offset is
        // added. Example: 1,000 s becomes 1,000,000 ms, and in a UTC+1 zone the value becomes
        // 4,600,000.
        Date date = new Date(time + TimeZone.getDefault().getOffset(time));

        // The today check uses the unshifted instant, while the printed text uses the shifted one.
        if (DateUtils.isToday(time)) {
            mTxtDate.setText(be.quanovik.homecontrol.utils.DateUtils.formatDate(date.getTime(), be.quanovik.homecontrol.utils.DateUtils.sDateFormatRecordingToday));
        } else {
            mTxtDate.setText(be.quanovik.homecontrol.utils.DateUtils.formatDate(date.getTime(), be.quanovik.homecontrol.utils.DateUtils.sDateFormatRecording));
        }

        // Video Names
        
        mTxtTitle.setText(title);
        mTxtSubTitle.setText(subTitle);

        // Seen

        mImgPreview.setVisibility(video.isSeen() ? View.INVISIBLE : View.VISIBLE);
    }

}

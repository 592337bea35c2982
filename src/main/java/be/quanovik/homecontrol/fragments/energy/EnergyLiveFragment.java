/*
 * Shows live energy data for the current channel in an EnergyLiveView, which is driven by an
 * EnergyLivePresenter. A nested handler runs two message loops that each schedule their own next
 * message: one redraws the view every second, the other re-sends the GetLive command every 30
 * seconds. Both loops start in onResume and are cancelled in onPause. onActivityCreated and
 * swapChannel also send GetLive at once and restart the 30-second timer. The presenter is created
 * by whichever of onCreateView or swapChannel runs first; after that it is only given the new
 * channel.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.commands.GetLiveCommand;
import be.quanovik.homecontrol.energy.EnergyLivePresenter;
import be.quanovik.homecontrol.energy.EnergyLiveView;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.utils.Handler;

import java.lang.reflect.Field;

/**
 * Shows live data for the current channel: the view is redrawn every second while the fragment is
 * resumed, and GetLive is re-sent every 30 seconds while resumed.
 */
public class EnergyLiveFragment extends AbstractEnergyChannelFragment {

	/**
	 * One handler serves the fragment's whole life. Both send methods remove pending messages of
	 * their kind first, so repeated calls never queue more than one redraw and one resend.
	 */
	private final EnergyLiveFragmentHandler handler = new EnergyLiveFragmentHandler(this);

	private EnergyLivePresenter mLiveViewPresenter;
	private EnergyLiveView liveView;


	@Override
	public void onResume() {
		super.onResume();

		// If the fragment resumes at t=0, redraws follow at 1, 2, 3 s and so on, and the first
		// timed GetLive comes at 30 s.
		startPeriodicInvalidation();
		handler.sendResendGetLiveMessage();
	}
	@Override
	public void onPause() {
		super.onPause();

		// Both loops must be cancelled here, or the handler keeps redrawing and re-querying while
		// the fragment is paused.
		stopPeriodicInvalidation();
		handler.removeMessages(EnergyLiveFragmentHandler.MESSAGE_RESENDGETLIVE);
	}

	private void startPeriodicInvalidation() {
		handler.sendInvalidateViewMessage();
	}
	private void stopPeriodicInvalidation() {
		handler.removeInvalidateViewMessages();
	}

	/**
	 * Returns early when not attached to an activity or when there is no channel. Otherwise it
	 * sends GetLive at once and pushes the next timed resend back to a full 30 s.
	 */
	@Override
	public void swapChannel(EnergyChannel newChannel) {
		super.swapChannel(newChannel);

		// Make sure we are attached to an Activity
		if (getActivity() == null) {
			return;
		}

		// Make sure we have something to swap to
		if (channel == null) {
			return;
		}

		// Update viewable channel
		executeGetLive();
		handler.sendResendGetLiveMessage();

		// Swap active channel
		if(mLiveViewPresenter == null)
			initPresenter();
		else
			mLiveViewPresenter.swapChannel(newChannel);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_liveenergy, container, false);

		liveView = (EnergyLiveView)v.findViewById(R.id.liveview);

		// A presenter kept from an earlier view is reused and is only given the current channel.
		if(mLiveViewPresenter == null)
			initPresenter();
		else
			mLiveViewPresenter.swapChannel(channel);

		liveView.setPresenter(mLiveViewPresenter);

		return v;
	}
	private void initPresenter() {
		mLiveViewPresenter = new EnergyLivePresenter();
		mLiveViewPresenter.swapChannel(channel);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// First fetch once the activity exists; the resend timer starts alongside it.
		executeGetLive();
		handler.sendResendGetLiveMessage();
	}
	@Override
	public void onDetach() {
		super.onDetach();

		// Sets Fragment's private child fragment manager field to null through reflection. If the
		// field is missing or cannot be accessed, detaching throws a RuntimeException.
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	private void executeGetLive(int channelId) {
		Bundle commandBundle = GetLiveCommand.createGetLiveBundle(channelId, isInRemoteMode());

		startCommandForResult(11, GetLiveCommand.class, commandBundle, commandBundle);
	}
	private void executeGetLive() {
		// Sends nothing when no channel is set, so timed resends fired before a channel exists do
		// nothing.
		if (channel != null) {
			executeGetLive(channel.getId());
		}
	}




	private static class EnergyLiveFragmentHandler extends Handler<EnergyLiveFragment> {
		private static final int MESSAGE_RESENDGETLIVE = 2;
		private static final long INVALIDATEVIEW_INTERVAL = 1000;
		private static final long MESSAGE_RESENDGETLIVE_DELAY = 30000;

		private static final int MESSAGE_INVALIDATEVIEW = 1;

		public EnergyLiveFragmentHandler(EnergyLiveFragment fragment) {
			super(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			// A message that arrives when hasRef() is false is dropped and not rescheduled, which
			// ends its loop.
			if (!hasRef()) {
				return;
			}

			switch (msg.what) {
				// Each handled message posts the next one, so the loop repeats until
				// removeMessages cancels it.
				case MESSAGE_RESENDGETLIVE: {
					getRef().executeGetLive();
					sendResendGetLiveMessage();
					break;
				}
				case MESSAGE_INVALIDATEVIEW: {
					getRef().liveView.postInvalidate();
					sendInvalidateViewMessage();
					break;
				}
			}
		}

		public void sendInvalidateViewMessage() {
			// Remove all invalidateview messages
			removeMessages(MESSAGE_INVALIDATEVIEW);

			// Send new INVALIDATEVIEW command
			sendMessageDelayed(Message.obtain(this, MESSAGE_INVALIDATEVIEW), INVALIDATEVIEW_INTERVAL);
		}

		public void sendResendGetLiveMessage() {
			// Remove all resendgetlive messages
			removeMessages(MESSAGE_RESENDGETLIVE);

			// Send new RESENDGETLIVE command
			sendMessageDelayed(Message.obtain(this, MESSAGE_RESENDGETLIVE), MESSAGE_RESENDGETLIVE_DELAY);
		}

		public void removeInvalidateViewMessages() {
			// Remove all invalidateview messages
			removeMessages(MESSAGE_INVALIDATEVIEW);
		}
	}
}

/*
 * Holds one pager page's root view and its fragment controllers, and drives the tablet layouts
 * that switch the station info area between split and fullscreen and swap the alpha list with the
 * player detail panel. The constructor reads resting widths from the layout, wires divider and
 * close-bar clicks to the toggles, and reapplies fullscreen without animation when NDR marks this
 * page's position as current and its fullscreen flag is set. Portrait layouts, recognised by
 * layout_divider, animate heights; landscape layouts, recognised by layout_divider_land, animate
 * the alpha_and_player width. Expanding saves old heights in fields that collapsing later
 * restores, and cleanUp must come last, since it nulls ui.
 */
package com.veldatro.android.ndr.models;

import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.veldatro.android.ndr.App;
import com.veldatro.android.ndr.NDR;
import com.veldatro.android.ndr.PageController;
import com.veldatro.android.ndr.R;
import com.veldatro.android.ndr.fragments.StationInfoFragment;
import com.veldatro.android.tools.FragmentController;
import com.veldatro.android.tools.Log;
import com.veldatro.android.tools.UiQuery;
import com.veldatro.android.widgets.HeightResizeAnimation;
import com.veldatro.android.widgets.WidthResizeAnimation;

import java.util.ArrayList;

public class Page {

	private View baseView;
	public UiQuery ui;
	/**
	 * alphaWidth and dividerWidth are layout widths read once in the constructor and stay 0 when
	 * their view is absent; alphaWidth is the width a landscape collapse returns to.
	 * fullDisplayWidth is reread from the display on each landscape toggle, and openAnimations is
	 * raised and lowered by AnimationGuard.
	 */
	private int number, positionInViewPager, fullDisplayWidth, alphaWidth, dividerWidth, openAnimations;
	public ArrayList<FragmentController> fragments;
	private NDR ndr;
	/**
	 * Portrait heights saved when fullscreen opens and animated back to when it closes; the
	 * constructor seeds them when it builds a page already in fullscreen.
	 */
	public int oldBetaHeight, oldAlphaAndPlayerHeight;

	public View getBaseView() {
		return baseView;
	}

	public int getNumber() {
		return number;
	}

	public int getPositionInViewPager() {
		return positionInViewPager;
	}

	@Override
	public String toString() {
		return "Page ( number = " + number + "    positionInViewPager = " + positionInViewPager + "     )";
	}

	public Page(View baseView, int number, int positionInViewPager, final NDR ndr) {
		this.baseView = baseView;
		this.ui = new UiQuery(baseView);
		this.number = number;
		this.positionInViewPager = positionInViewPager;
		this.fragments = new ArrayList<FragmentController>();
		this.ndr = ndr;

		// Captured before any toggle runs, so a later collapse has a resting width to return to.
		if (ui.id(R.id.alpha_and_player).isExist())
			alphaWidth =
					((LinearLayout.LayoutParams) ui.id(R.id.alpha_and_player).getView()
							.getLayoutParams()).width;
		if (ui.id(R.id.layout_divider_land).isExist())
			dividerWidth =
					((LinearLayout.LayoutParams) ui.id(R.id.layout_divider_land).getView()
							.getLayoutParams()).width;

		// Both dividers run the same toggle; which branch it takes depends on which divider the
		// inflated layout contains.
		if (ui.id(R.id.layout_divider).isExist())
			ui.id(R.id.layout_divider).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleStationInfoFullscreen(ndr);

				}
			});
		if (ui.id(R.id.layout_divider_land).isExist())
			ui.id(R.id.layout_divider_land).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleStationInfoFullscreen(ndr);

				}
			});

		// close_bar passes neither force flag, so it flips the player detail panel like a plain
		// switch.
		if (ui.id(R.id.close_bar).isExist())
			ui.id(R.id.close_bar).clicked(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					togglePlayerDetailViewTablet(false, false);

				}
			});

		// Restores portrait fullscreen at once, without animation, for the page NDR marks current,
		// so a rebuilt page keeps the state held in NDR.
		if (ui.id(R.id.layout_divider).isExist()) // Tablet Portrait
		{
			if (ndr.currentTabletStationPosition == positionInViewPager) {
				if (ndr.stationInfoFullscreen) {

					// 1114 equals 452 + 662, the values seeded into the old height fields below,
					// so a later collapse returns to that split.
					ui.id(R.id.alpha_and_player).height(1114, true);
					if (!playerDetailsVisible)
						ui.id(R.id.alpha).height(1067, true);
					if (playerDetailsVisible)
						ui.id(R.id.player_detail).height(1067, true);
					// A beta height of 0 is what toggleStationInfoFullscreen reads as already
					// fullscreen, so the next divider click collapses.
					ui.id(R.id.beta_container).height(0, false);
					((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
							.addRule(RelativeLayout.BELOW, R.id.player_detail_item_description);
					((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
							.addRule(RelativeLayout.RIGHT_OF, 0);
					ui.id(R.id.player_detail_image).height(450, false);
					ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
					ui.id(R.id.divider_button).background(R.drawable.button_down);
					oldBetaHeight = ui.dipToPx(662);
					oldAlphaAndPlayerHeight = ui.dipToPx(452);
				}
				if (playerDetailsVisible) {
					ui.id(R.id.alpha).height(0, false);
					if (!ndr.stationInfoFullscreen)
						ui.id(R.id.player_detail).height(405, true);
					playerDetailsVisible = true;
				}
			}
		}
		if (ui.id(R.id.layout_divider_land).isExist()) // Tablet Landscape
		{
			if (ndr.currentTabletStationPosition == positionInViewPager) {
				if (ndr.stationInfoFullscreen) {
					int newSize =
							((LinearLayout.LayoutParams) ui.id(R.id.layout_divider_land).getView()
									.getLayoutParams()).width;
					// The same target the landscape toggle expands to, display width minus divider
					// width, so a later toggle sees a width above alphaWidth and shrinks.
					int width = App.activity.getWindowManager().getDefaultDisplay().getWidth();
					ui.id(R.id.alpha_and_player).width(width - newSize, false);
					((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
							.addRule(RelativeLayout.BELOW, 0);
					((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
							.addRule(RelativeLayout.RIGHT_OF, R.id.player_detail_item_description);
					ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_END);
					ui.id(R.id.divider_button).background(R.drawable.button_left);
				}
				if (playerDetailsVisible) {
					ui.id(R.id.alpha).height(0, false);
					ui.id(R.id.player_detail).height(617, true);
					playerDetailsVisible = true;
				}
			}
		}
	}

	/**
	 * Seeds the fragment's first tab from the tab last selected in NDR for its kind; fragments of
	 * neither kind are added unchanged.
	 */
	public void addFragment(FragmentController fragment) {
		if (fragment.isStationInfoFragment()) {
			fragment.setStartUpTab(ndr.currentSelectedStationInfoTab);
		}
		else if (fragment.isMainFragment()) {
			fragment.setStartUpTab(ndr.currentSelectedMainTab);
		}
		fragments.add(fragment);
	}

	/**
	 * Hands each fragment to the handler for removal but leaves the list itself untouched.
	 */
	public void removeAllFragments(PageController handler) {
		for (FragmentController f : fragments) {
			handler.removeFragment(f);
		}
	}

	/**
	 * Returns the first fragment reporting isMainFragment, or null when none does or the list is
	 * empty.
	 */
	public FragmentController getMainFragment() {
		FragmentController res = null;
		for (FragmentController f : fragments) {
			if (f.isMainFragment()) {
				res = f;
				break;
			}
		}
		return res;
	}

	/**
	 * Matches by instanceof rather than isStationInfoFragment, returning the first match or null.
	 */
	public StationInfoFragment getStationInfoFragment() {
		StationInfoFragment res = null;
		for (FragmentController f : fragments) {
			if (f instanceof StationInfoFragment) {
				res = (StationInfoFragment) f;
				break;
			}
		}
		return res;
	}

	/**
	 * Equality rests on positionInViewPager alone, so two pages with different numbers at the same
	 * pager slot compare equal, and list lookups such as contains and remove match them that way.
	 */
	@Override
	public boolean equals(final Object o) {
		return (o instanceof Page && ((Page) o).getPositionInViewPager() == this.getPositionInViewPager());
	}

	/**
	 * Removal has to run before fragments is nulled; afterwards any method that touches ui or
	 * fragments throws NullPointerException, so this call must be the last one on the page.
	 */
	public void cleanUp(PageController handler) {
		removeAllFragments(handler);
		fragments = null;
		baseView = null;
		ui = null;
		ndr = null;
	}

	/**
	 * Set by togglePlayerDetailViewTablet to the state it animates toward when the animation is
	 * launched, not when it finishes.
	 */
	public boolean playerDetailsVisible = false;

	/**
	 * Picks the direction from current layout params: in portrait a nonzero beta_container height
	 * means split, so it expands; in landscape a width at most alphaWidth means split. Each branch
	 * also moves the player detail image, switches the divider button drawable and sets NDR's
	 * shared fullscreen flag before the animations run.
	 */
	public void toggleStationInfoFullscreen(NDR ndr) {
		if (ui.id(R.id.layout_divider).isExist()) {
			int alpha_and_player = ((LinearLayout.LayoutParams) ui.id(R.id.alpha_and_player).getView().getLayoutParams()).height;
			int beta_container = ((LinearLayout.LayoutParams) ui.id(R.id.beta_container).getView().getLayoutParams()).height;
			int player_container = ((LinearLayout.LayoutParams) ui.id(R.id.player_container).getView().getLayoutParams()).height;
			int player_detail = ((LinearLayout.LayoutParams) ui.id(R.id.player_detail).getView().getLayoutParams()).height;
			int alpha = ((LinearLayout.LayoutParams) ui.id(R.id.alpha).getView().getLayoutParams()).height;
			// Example: alpha_and_player 452 and beta 662 give height 1114; if player_container
			// were 47 the shown panel would get 1067, the constructor's fixed values.
			int height = alpha_and_player + beta_container;
			int playerheight = height - player_container;
			if (beta_container != 0) // /we open the fullscreen
			{
				// Saved before animating so the collapse branch can restore this split.
				this.oldBetaHeight = beta_container;
				this.oldAlphaAndPlayerHeight = alpha_and_player;
				HeightResizeAnimation anim =
						new HeightResizeAnimation(ui.id(R.id.alpha_and_player).getView(), height, false);
				HeightResizeAnimation anim1 =
						new HeightResizeAnimation(ui.id(R.id.beta_container).getView(), 0, false);
				HeightResizeAnimation anim2 = null;
				// Whichever of alpha and player_detail is shown fills the space under
				// player_container; if both are nonzero, player_detail's animation replaces
				// alpha's.
				if (alpha != 0)
					anim2 = new HeightResizeAnimation(ui.id(R.id.alpha).getView(), playerheight, false);
				if (player_detail != 0)
					anim2 =
							new HeightResizeAnimation(ui.id(R.id.player_detail).getView(), playerheight, false);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, R.id.player_detail_item_description);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, 0);
				// The two rules above put the image below the description and clear RIGHT_OF,
				// since an anchor of 0 turns a RelativeLayout rule off; the image then gets a
				// fixed height.
				ui.id(R.id.player_detail_image).height(450, false);
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
				ui.id(R.id.divider_button).background(R.drawable.button_down);
				ndr.stationInfoFullscreen = true;
				anim.setDuration(App.animDuration);
				anim1.setDuration(App.animDuration);
				anim2.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);
				ui.id(R.id.beta_container).animate(anim1);
				if (alpha != 0)
					ui.id(R.id.alpha).animate(anim2);
				if (player_detail != 0)
					ui.id(R.id.player_detail).animate(anim2);

			} else {
				// Targets come from the fields saved on expand or seeded by the constructor; the
				// shown panel returns to the old height minus player_container.
				HeightResizeAnimation anim =
						new HeightResizeAnimation(ui.id(R.id.alpha_and_player).getView(),
								this.oldAlphaAndPlayerHeight, false);
				HeightResizeAnimation anim1 =
						new HeightResizeAnimation(ui.id(R.id.beta_container).getView(), this.oldBetaHeight,
								false);
				HeightResizeAnimation anim2 = null;
				if (alpha != 0)
					anim2 = new HeightResizeAnimation(ui.id(R.id.alpha).getView(),
							this.oldAlphaAndPlayerHeight - player_container, false);
				if (player_detail != 0)
					anim2 =
							new HeightResizeAnimation(ui.id(R.id.player_detail).getView(),
									this.oldAlphaAndPlayerHeight - player_container, false);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, 0);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, R.id.player_detail_item_description);
				// The split layout puts the image back beside the description, aligned to the end.
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_END);
				ui.id(R.id.divider_button).background(R.drawable.button_up);
				ndr.stationInfoFullscreen = false;
				anim.setDuration(App.animDuration);
				anim1.setDuration(App.animDuration);
				anim2.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);
				ui.id(R.id.beta_container).animate(anim1);
				if (alpha != 0)
					ui.id(R.id.alpha).animate(anim2);
				if (player_detail != 0)
					ui.id(R.id.player_detail).animate(anim2);
			}
		}
		if (ui.id(R.id.layout_divider_land).isExist()) {
			// Read on every toggle, so the expanded width follows the current display width.
			fullDisplayWidth = App.activity.getWindowManager().getDefaultDisplay().getWidth();
			int alpha_and_player = ((LinearLayout.LayoutParams) ui.id(R.id.alpha_and_player).getView().getLayoutParams()).width;
			// Example: with alphaWidth 400, a divider of 40 and a display 1280 wide, a width of
			// 400 expands to 1240; any wider width shrinks back to 400.
			if (alpha_and_player <= alphaWidth) {
				WidthResizeAnimation anim =
						new WidthResizeAnimation(ui.id(R.id.alpha_and_player).getView(), fullDisplayWidth
								- dividerWidth, false);
				ui.id(R.id.divider_button).background(R.drawable.button_left);
				ndr.stationInfoFullscreen = true;
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, 0);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, R.id.player_detail_item_description);
				// Landscape fullscreen uses the side-by-side image layout that portrait uses for
				// its split state.
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_END);
				anim.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);

			} else {
				WidthResizeAnimation anim =
						new WidthResizeAnimation(ui.id(R.id.alpha_and_player).getView(), alphaWidth, false);
				// button_right marks the split landscape state, button_left the expanded one.
				ui.id(R.id.divider_button).background(R.drawable.button_right);
				ndr.stationInfoFullscreen = false;
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, R.id.player_detail_item_description);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, 0);
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
				anim.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);
			}
		}
	}

	/**
	 * Same animations as the toggle, but driven toward the requested state; when the layout is
	 * already there it returns without starting any animation, so repeating a call changes
	 * nothing.
	 */
	public void setStationInfoFullscreen(NDR ndr, boolean full) {
		if (ui.id(R.id.layout_divider).isExist()) {
			int alpha_and_player = ((LinearLayout.LayoutParams) ui.id(R.id.alpha_and_player).getView().getLayoutParams()).height;
			int beta_container = ((LinearLayout.LayoutParams) ui.id(R.id.beta_container).getView().getLayoutParams()).height;
			int player_container = ((LinearLayout.LayoutParams) ui.id(R.id.player_container).getView().getLayoutParams()).height;
			int player_detail = ((LinearLayout.LayoutParams) ui.id(R.id.player_detail).getView().getLayoutParams()).height;
			int alpha = ((LinearLayout.LayoutParams) ui.id(R.id.alpha).getView().getLayoutParams()).height;
			int height = alpha_and_player + beta_container;
			int playerheight = height - player_container;
			// This return leaves the whole method, so the landscape block below is skipped too.
			if ((beta_container == 0 && full) || (beta_container != 0 && !full))
				return;
			else if (beta_container != 0 && full) // /we open the fullscreen
			{
				// Same expansion as toggleStationInfoFullscreen, including saving the old heights
				// for a later collapse.
				this.oldBetaHeight = beta_container;
				this.oldAlphaAndPlayerHeight = alpha_and_player;
				HeightResizeAnimation anim =
						new HeightResizeAnimation(ui.id(R.id.alpha_and_player).getView(), height, false);
				HeightResizeAnimation anim1 =
						new HeightResizeAnimation(ui.id(R.id.beta_container).getView(), 0, false);
				HeightResizeAnimation anim2 = null;
				if (alpha != 0)
					anim2 = new HeightResizeAnimation(ui.id(R.id.alpha).getView(), playerheight, false);
				if (player_detail != 0)
					anim2 =
							new HeightResizeAnimation(ui.id(R.id.player_detail).getView(), playerheight, false);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, R.id.player_detail_item_description);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, 0);
				ui.id(R.id.player_detail_image).height(450, false);
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
				ui.id(R.id.divider_button).background(R.drawable.button_down);
				ndr.stationInfoFullscreen = true;
				anim.setDuration(App.animDuration);
				anim1.setDuration(App.animDuration);
				anim2.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);
				ui.id(R.id.beta_container).animate(anim1);
				if (alpha != 0)
					ui.id(R.id.alpha).animate(anim2);
				if (player_detail != 0)
					ui.id(R.id.player_detail).animate(anim2);

			} else {
				// Reached only when beta is 0 and full is false, that is, collapsing out of
				// fullscreen.
				HeightResizeAnimation anim =
						new HeightResizeAnimation(ui.id(R.id.alpha_and_player).getView(),
								this.oldAlphaAndPlayerHeight, false);
				HeightResizeAnimation anim1 =
						new HeightResizeAnimation(ui.id(R.id.beta_container).getView(), this.oldBetaHeight,
								false);
				HeightResizeAnimation anim2 = null;
				if (alpha != 0)
					anim2 = new HeightResizeAnimation(ui.id(R.id.alpha).getView(),
							this.oldAlphaAndPlayerHeight - player_container, false);
				if (player_detail != 0)
					anim2 =
							new HeightResizeAnimation(ui.id(R.id.player_detail).getView(),
									this.oldAlphaAndPlayerHeight - player_container, false);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, 0);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, R.id.player_detail_item_description);
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_END);
				ui.id(R.id.divider_button).background(R.drawable.button_up);
				ndr.stationInfoFullscreen = false;
				anim.setDuration(App.animDuration);
				anim1.setDuration(App.animDuration);
				anim2.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);
				ui.id(R.id.beta_container).animate(anim1);
				if (alpha != 0)
					ui.id(R.id.alpha).animate(anim2);
				if (player_detail != 0)
					ui.id(R.id.player_detail).animate(anim2);
			}
		}
		if (ui.id(R.id.layout_divider_land).isExist()) {
			fullDisplayWidth = App.activity.getWindowManager().getDefaultDisplay().getWidth();
			int alpha_and_player = ((LinearLayout.LayoutParams) ui.id(R.id.alpha_and_player).getView().getLayoutParams()).width;
			// Wider than alphaWidth counts as already expanded, anything else as already split;
			// either match returns without animating.
			if ((alpha_and_player > alphaWidth && full) || (alpha_and_player <= alphaWidth && !full))
				return;
			else if (alpha_and_player <= alphaWidth && full) {
				WidthResizeAnimation anim =
						new WidthResizeAnimation(ui.id(R.id.alpha_and_player).getView(), fullDisplayWidth
								- dividerWidth, false);
				ui.id(R.id.divider_button).background(R.drawable.button_left);
				ndr.stationInfoFullscreen = true;
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, 0);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, R.id.player_detail_item_description);
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_END);
				anim.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);

			} else if (alpha_and_player > alphaWidth && !full) {
				// After the early return only these two cases remain, so one of the two branches
				// runs.
				WidthResizeAnimation anim =
						new WidthResizeAnimation(ui.id(R.id.alpha_and_player).getView(), alphaWidth, false);
				ui.id(R.id.divider_button).background(R.drawable.button_right);
				ndr.stationInfoFullscreen = false;
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.BELOW, R.id.player_detail_item_description);
				((RelativeLayout.LayoutParams) (ui.id(R.id.player_detail_image).getView().getLayoutParams()))
						.addRule(RelativeLayout.RIGHT_OF, 0);
				ui.id(R.id.player_detail_image).getImageView().setScaleType(ImageView.ScaleType.FIT_CENTER);
				anim.setDuration(App.animDuration);
				ui.id(R.id.alpha_and_player).animate(anim);
			}
		}
	}

	// Counts running animations so that toggling is ignored while one is in progress.
	class AnimationGuard implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			// Each resize animation given this listener counts once here, and a player detail
			// toggle launches two, so the count reaches 2 while both run.
			openAnimations++;

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The count falls back to 0 once both resize animations have ended, which lets
			// togglePlayerDetailViewTablet act again.
			openAnimations--;

		}

	}

	/**
	 * One shared listener instance, so every player detail animation feeds the same counter.
	 */
	private AnimationGuard animationGuard = new AnimationGuard();

	/**
	 * Swaps heights between alpha and player_detail: opening gives player_detail alpha's height
	 * and shrinks alpha to player_detail's, closing gives alpha player_detail's height and shrinks
	 * player_detail to 0. forceOpen and forceClose make the call reach a state instead of flipping
	 * it, and a call made while a guarded animation runs is only logged.
	 */
	public void togglePlayerDetailViewTablet(boolean forceClose, boolean forceOpen) {
		if (openAnimations > 0)
			Log.error("PlayerDetailAnimation", "prevented Animation");
		else {
			int alpha = ((LinearLayout.LayoutParams) ui.id(R.id.alpha).getView().getLayoutParams()).height;
			int player_detail = ((LinearLayout.LayoutParams) ui.id(R.id.player_detail).getView()
					.getLayoutParams()).height;
			HeightResizeAnimation anim;
			// Example: alpha 500 and player_detail 0 with no flags, so alpha animates to 0 and
			// player_detail to 500.
			if ((alpha != 0 && !forceClose) || forceOpen) {
				if (forceOpen) {
					// Already open under forceOpen: swapping the locals makes alpha target 0 and
					// player_detail its current height, so nothing visibly moves.
					if (alpha == 0) {
						int bak = alpha;
						alpha = player_detail;
						player_detail = bak;
					}
				}
				anim = new HeightResizeAnimation(ui.id(R.id.alpha).getView(), player_detail, false);
				anim.setAnimationListener(animationGuard);
				HeightResizeAnimation anim1 =
						new HeightResizeAnimation(ui.id(R.id.player_detail).getView(), alpha, false);
				anim1.setAnimationListener(animationGuard);
				anim1.setDuration(App.animDuration);
				ui.id(R.id.player_detail).animate(anim1);
				playerDetailsVisible = true;
			} else {
				if (forceClose) {
					// Already closed under forceClose: alpha then targets its own current height
					// and player_detail stays at 0.
					if (player_detail == 0) {
						player_detail = alpha;
					}
				}
				anim = new HeightResizeAnimation(ui.id(R.id.alpha).getView(), player_detail, false);
				anim.setAnimationListener(animationGuard);
				HeightResizeAnimation anim1 = new HeightResizeAnimation(ui.id(R.id.player_detail).getView(), 0, false);
				anim1.setAnimationListener(animationGuard);
				anim1.setDuration(App.animDuration);
				ui.id(R.id.player_detail).animate(anim1);
				playerDetailsVisible = false;
			}

			// The alpha animation is built in either branch and started here, after the
			// player_detail one.
			anim.setDuration(App.animDuration);
			ui.id(R.id.alpha).animate(anim);
		}

	}
}

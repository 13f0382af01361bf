/*
 * Runs one fighter in a turn-based duel: it animates the fighter's figure, rolls and applies
 * damage, and reports what happened through Callback. moveToAttack aims a there-and-back
 * TranslateAnimation at the enemy. At the far end, the enemy's receiveAttack uses the attacker's
 * rollAttack, flashes the enemy's image, lowers its hp and updates its clip-drawable health bar.
 * The defending flags of both fighters change the roll and the damage taken. A turn end is
 * reported only after the hit has resolved and the figure has returned; a defeat is reported
 * instead of a turn end.
 */
package com.lordanex.ryf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import java.util.Random;

class Combatant {
	private static Context appContext = null;
	
	View figureView;
	View hpView;
	ImageView figureImage;
	int hp = 100;
	int cachedWidth = -2147483647;
	ClipDrawable hpDrawable;
	int level = 1;
	/**
	 * With MOVE_MODE_MOVE_BACK, a defending combatant slides back into place after it is hit, and
	 * only then does its turn end.
	 */
	int moveState = MOVE_MODE_STAY;
	Bitmap originalBitmap = null;
	Bitmap tintedBitmap = null;
	Canvas tintedCanvas = null;
	Paint paint = null;
	/**
	 * When set, this combatant's own attack roll loses its fixed bonus, hits on it are reduced by
	 * (level + 1) * 13, and its flash turns blue instead of red.
	 */
	boolean defending = false;
	
	public static final int MOVE_MODE_STAY = 0;
	public static final int MOVE_MODE_MOVE_BACK = 1;
	
	interface Callback {
		void onDefeated();
		
		void onTurnEnd();
		
		void onDamaged(int damage, boolean block);
	}
	
	interface Action {
		void perform(Combatant combatant, Callback end);
	}
	
	private void flashImage() {
		// The tinted bitmap, canvas and paint are created once, with the original bitmap's size
		// and config, and reused on later flashes.
		if(tintedBitmap == null) {
			tintedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
			tintedCanvas = new Canvas(tintedBitmap);
			paint = new Paint();
		}
		// This 4x5 color matrix scales the red channel by 1.8 and leaves the other channels
		// unchanged; the defending variant scales blue instead.
		float[] arr = {1.8F, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0 , 0, 0, 0, 1, 0};
		if(defending)
			arr = new float[] {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1.8F, 0, 0 , 0, 0, 0, 1, 0};
		paint.setColorFilter(new ColorMatrixColorFilter(arr));
		tintedCanvas.drawBitmap(originalBitmap, new Matrix(), paint);
		figureImage.setImageBitmap(tintedBitmap);
		// Waits 400 ms off the UI thread, then posts the restore back through the view, because
		// the image must be changed on the view's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(400);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				figureView.post(new Runnable() {
					@Override
					public void run() {
						figureImage.setImageBitmap(originalBitmap);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Runs on the combatant being hit. For example, a level 1 attacker
	 * not defending rolls 23..52. A defending level 1 target subtracts 26, then 0..8 is added,
	 * giving 0..34 after the clamp.
	 */
	private void receiveAttack(Combatant attacker, final Callback callback) {
		flashImage();
		int damage = attacker.rollAttack() - (isDefending() ? (level + 1) * 13 : 0) + new Random().nextInt(9);
		if(damage < 0) damage = 0;
		// Damage is reported before hp drops, so the message shows even for the final blow.
		callback.onDamaged(damage, isDefending());
		applyDamage(damage);

		// On defeat, onTurnEnd is never called, so the relay in animateAttack passes on only
		// onDefeated.
		if(hp <= 0)
			callback.onDefeated();
		else {
			if(isDefending() && moveState == MOVE_MODE_MOVE_BACK)
				slideIn(callback);
			else
				callback.onTurnEnd();
		}
	}

	private void updateHpLevel(double hprate) {
		// ClipDrawable levels run from 0 to 10000, so hp 100 shows a full bar and hp 37 sets level
		// 3700.
		hpDrawable.setLevel(hp * 10000 / 100);
	}

	public static void setContext(Context ctx) {
		appContext = ctx;
	}

	private void applyDamage(int damage) {
		if(cachedWidth == -2147483647)
			cachedWidth = hpView.getWidth();
		if(damage < 0) damage = 0;
		hp -= damage;
		// At zero, both the bar and the figure are hidden and hp is pinned at 0, so the bar level
		// cannot go negative.
		if(hp <= 0) {
			hpView.setVisibility(View.INVISIBLE);
			figureView.setVisibility(View.INVISIBLE);
			hp = 0;
		}
		updateHpLevel((double) hp / 100);
	}

	public void setDefending() {
		defending = true;
	}

	public Combatant(View figure, ImageView figureImage, View hpBar) {
		figureView = figure;
		hpView = hpBar;
		this.figureImage = figureImage;
		// The hp bar must be an ImageView holding a ClipDrawable, and the figure image must hold a
		// BitmapDrawable, or these casts throw. Level 10000 starts the bar full.
		hpDrawable = (ClipDrawable) ((ImageView) hpView).getDrawable();
		hpDrawable.setLevel(10000);
		originalBitmap =((BitmapDrawable) figureImage.getDrawable()).getBitmap();
	}
	
	public void setLevel(int level) {
		this.level = level;
	}

	// sums the left offsets of the figure and its parent views
	public int getFigureX() {
		int x = 0;
		// The loop stops at the topmost view, whose parent is not a View, so that root view's own
		// offset is not added.
		for(View p = figureView; p != null && p.getParent() instanceof View; p = (View) (p.getParent()))
			x += p.getLeft();
		return x;
	}
	
	public void setMoveState(int state) {
		moveState = state;
	}
	
	public void animateAttack(final int x, final int y, final Action attack, final Callback callback) {
		// reports the turn end only after both the animation and the hit have finished
		class ActionCallback implements Callback {
			boolean endFlag = false;
			boolean repeatFlag = false;
			
			@Override
			public void onDefeated() {
				callback.onDefeated();
			}
			
			@Override
			public void onTurnEnd() {
				// Each mark calls this method, so whichever flag is set second triggers the single
				// forwarded turn end.
				if(endFlag && repeatFlag)
					callback.onTurnEnd();
			}
			
			@Override
			public void onDamaged(int damage, boolean block) {
				callback.onDamaged(damage, block);
			}
			
			public void markRepeated() {
				repeatFlag = true;
				onTurnEnd();
			}
			
			public void markEnded() {
				endFlag = true;
				onTurnEnd();
			}
		}
		final ActionCallback relay = new ActionCallback();
		// Moves the figure by (x, y) over 500 ms; the one reversed repeat then brings it back over
		// another 500 ms.
		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, x,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, y);
		animation.setDuration(500);
		animation.setFillBefore(true);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(1);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {}
			
			@Override
			public void onAnimationEnd(Animation a) {
				relay.markEnded();
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {
				// The repeat fires when the figure reaches the enemy, so the hit lands there. The
				// hit's turn end sets repeatFlag, and the return trip sets endFlag.
				attack.perform(Combatant.this, new Callback() {
					@Override
					public void onDefeated() {
						relay.onDefeated();
					}
					
					@Override
					public void onTurnEnd() {
						relay.markRepeated();
					}
					
					@Override
					public void onDamaged(int damage, boolean block) {
						relay.onDamaged(damage, block);
					}
				});
			}
		});
		figureView.startAnimation(animation);
	}
	
	public void slideIn(final Callback end) {
		// The figure starts one width to the left of its place and moves back over 250 ms, playing
		// once.
		int dx = -figureView.getWidth();
		TranslateAnimation animation = new TranslateAnimation(Animation.ABSOLUTE, dx,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0,
				Animation.ABSOLUTE, 0);
		animation.setDuration(250);
		animation.setFillBefore(true);
		animation.setRepeatMode(Animation.REVERSE);
		animation.setRepeatCount(0);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {}
			
			@Override
			public void onAnimationEnd(Animation a) {
				end.onTurnEnd();
			}
			
			@Override
			public void onAnimationRepeat(Animation a) {}
		});
		figureView.startAnimation(animation);
	}
	
	public void moveToAttack(final Combatant enemy, final Callback callback) {
		if(hp <= 0) {
			callback.onTurnEnd();
			return;
		}
		int enemyX = enemy.getFigureX();
		// The figure stops one enemy width short, on whichever side the enemy lies. With self at x
		// 100, enemy at 600 and an enemy width of 120, dx is 500 - 120 = 380.
		int dx = enemyX - getFigureX();
		if(dx > 0)
			dx -= enemy.figureView.getWidth();
		else
			dx += enemy.figureView.getWidth();
		int dy = enemy.figureView.getBottom() -  figureView.getBottom();
		animateAttack(dx, dy, new Action() {
			@Override
			public void perform(Combatant combatant, Callback end) {
				enemy.receiveAttack(combatant, end);
			}
		}, callback);
	}
	
	public int rollAttack() {
		// The random part spans 0 to (level + 1) * 15 - 1. The bonus of 15 + level * 8 applies
		// only when not defending, so level 2 rolls 31..75, or 0..44 while defending.
		return new Random().nextInt((level + 1) * 15) + (isDefending() ? 0 : 15 + level * 8);
	}

	public boolean isDefending() {
		return defending;
	}

	public void clearDefending() {
		defending = false;
	}
}

/*
 * Runs the duel screen. It loads the layout, picks the boss image and level from the
 * "game_player_id" intent extra, and builds one Combatant for the player and one for the boss.
 * Each of the five skill buttons starts a round: the buttons are disabled, the defending flags are
 * set, and the player attacks. The player's turn-end callback starts the boss's counterattack, and
 * the boss's turn end re-enables the buttons. If either side is defeated, the result is shown
 * instead and every button is rebound to repeat it. Status text is cleared after a delay unless a
 * newer message replaced it.
 */
package com.lordanex.ryf;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Random;

public class GameWind extends Activity {
	View playerHpBar = null;
	View bossHpBar = null;
	View skillButton0 = null;
	View skillButton1 = null;
	View skillButton2 = null;
	View skillButton3 = null;
	View skillButton4 = null;
	ImageView roleImage = null;
	ImageView bossImage = null;
	TextView messageView = null;
	Combatant player = null;
	Combatant boss = null;
	
	/**
	 * Starts at 100 and drops by one per button press, so a win after seven rounds shows a score
	 * of 93.
	 */
	int score = 100;
	
	private void showEnemyAttack(int value, boolean block) {
		// Shown for 450 ms, then cleared.
		showMessage("You are attacked," + (block ? "but defended successfully" : "") + " received " + value + " damage", 450);
	}
	
	private void showResult(boolean win) {
		Toast.makeText(this, win ? "Congratulate!\nYou win!\nyour score:" + score: "It's a pity that you lose.", Toast.LENGTH_LONG).show();
		// Each listener captures win, so later presses only show the same Toast again and cannot
		// start a new round.
		skillButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResult(win);
			}
		});
		skillButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResult(win);
			}
		});
		skillButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResult(win);
			}
		});
		skillButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResult(win);
			}
		});
		skillButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showResult(win);
			}
		});
	}
	
	private void showPlayerAttack(int damage, boolean block) {
		showMessage("You attacked enemy," + (block ? "but is defended" : "successfully") + " causing " + damage + " damage", 450);
	}

	private void showMessage(final String text, final long delay) {
		// Returns without showing anything if called before onCreate has found the view.
		if(messageView == null)
			return;
		// Posting keeps the text change on the UI thread. The random tag lets a newer message
		// protect itself from the delayed clear scheduled for an older one.
		messageView.post(new Runnable() {
			@Override
			public void run() {
				final int tagnumber = new Random().nextInt();
				messageView.setTag(tagnumber);
				messageView.setText(text);
				messageView.postDelayed(new Runnable() {
					@Override
					public void run() {
						// only clear if no newer message replaced this one
						if((int) messageView.getTag() == tagnumber)
							messageView.setText("");
					}
				}, delay);
			}
		});
	}
	
	/**
	 * Kept disabled while a round plays, so a second press cannot start overlapping animations.
	 */
	private void setButtonsEnabled(boolean enabled) {
		skillButton2.setEnabled(enabled);
		skillButton0.setEnabled(enabled);
		skillButton1.setEnabled(enabled);
		skillButton3.setEnabled(enabled);
		skillButton4.setEnabled(enabled);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Combatant.setContext(this);
		final int[] bossIDs = {R.drawable.boss1, R.drawable.boss2};
		int id = getIntent().getIntExtra("game_player_id", 0);
		// An id past the end of the drawable list uses the last boss image, while the boss level
		// keeps growing with id: id 5 gives index 1 and level 6.
		int bossIndex = id;
		if(id >= bossIDs.length)
			bossIndex = bossIDs.length - 1;
		score = 100;
		setContentView(R.layout.game);
		playerHpBar = findViewById(R.id.hp1);
		bossHpBar = findViewById(R.id.hp2);
		skillButton0 = findViewById(R.id.skill0);
		skillButton1 = findViewById(R.id.skill1);
		skillButton2 = findViewById(R.id.skill2);
		skillButton3 = findViewById(R.id.skill3);
		skillButton4 = findViewById(R.id.skill4);
		// The same ids are looked up as figure and as image, so animations and flashes act on one
		// widget.
		View playerfigure = findViewById(R.id.role);
		View bossfigure = findViewById(R.id.boss);
		roleImage = findViewById(R.id.role);
		bossImage = findViewById(R.id.boss);
		messageView = findViewById(R.id.message);
		showMessage("Game Start!", 3000);
		// On API 21 and later, the two-argument getDrawable is used with a null theme; older
		// versions use the one-argument form.
		if(Build.VERSION.SDK_INT >= 21)
			bossImage.setImageDrawable(getResources().getDrawable(bossIDs[bossIndex], null));
		else	
			bossImage.setImageDrawable(getResources().getDrawable(bossIDs[bossIndex]));
		player = new Combatant(playerfigure, roleImage, playerHpBar);
		boss = new Combatant(bossfigure, bossImage, bossHpBar);
		// Only the player slides back in after a defended hit; the boss keeps the default
		// MOVE_MODE_STAY.
		player.setMoveState(Combatant.MOVE_MODE_MOVE_BACK);
		player.setLevel(1);
		boss.setLevel(id + 1);
		// Buttons 2, 3 and 4 are plain attacks. Clearing the player's defending flag keeps the
		// fixed bonus in its roll.
		skillButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {				
				score--;
				setButtonsEnabled(false);
				player.clearDefending();
				// The boss defends in about half of the rounds, which cuts the player's hit by
				// (boss level + 1) * 13.
				if(new Random().nextBoolean())
					boss.setDefending();
				else
					boss.clearDefending();
				
				// The player moves first. onDefeated here means the boss fell, so the boss never
				// counterattacks in that round.
				player.moveToAttack(boss, new Combatant.Callback() {
					@Override
					public void onDefeated() {
						// Buttons are re-enabled before showResult so that the rebound result
						// listeners can still be pressed.
						setButtonsEnabled(true);
						showResult(true);
					}
					
					@Override
					public void onTurnEnd() {
						// The counterattack starts only after the player's hit and return trip
						// have both finished.
						boss.moveToAttack(player, new Combatant.Callback() {
							@Override
							public void onDefeated() {
								setButtonsEnabled(true);
								showResult(false);
							}
							
							@Override
							public void onTurnEnd() {
								// This is the only place where a round that ends without a defeat
								// hands control back to the player.
								setButtonsEnabled(true);
							}
							
							@Override
							public void onDamaged(int damage, boolean block) {
								showEnemyAttack(damage, block);
							}
						});
					}
					
					@Override
					public void onDamaged(int damage, boolean block) {
						showPlayerAttack(damage, block);
					}
				});
				
			}
		});
		// Runs the same attack round as button 2.
		skillButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				score--;
				setButtonsEnabled(false);
				player.clearDefending();
				if(new Random().nextBoolean())
					boss.setDefending();
				else
					boss.clearDefending();
				
				player.moveToAttack(boss, new Combatant.Callback() {
					@Override
					public void onDefeated() {
						setButtonsEnabled(true);
						showResult(true);
					}
					
					@Override
					public void onTurnEnd() {
						boss.moveToAttack(player, new Combatant.Callback() {
							@Override
							public void onDefeated() {
								setButtonsEnabled(true);
								showResult(false);
							}
							
							@Override
							public void onTurnEnd() {
								setButtonsEnabled(true);
							}
							
							@Override
							public void onDamaged(int damage, boolean block) {
								showEnemyAttack(damage, block);
							}
						});
					}
					
					@Override
					public void onDamaged(int damage, boolean block) {
						showPlayerAttack(damage, block);
					}
				});
				
			}
		});
		// Runs the same attack round again.
		skillButton4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				score--;
				setButtonsEnabled(false);
				player.clearDefending();
				if(new Random().nextBoolean())
					boss.setDefending();
				else
					boss.clearDefending();
					
				player.moveToAttack(boss, new Combatant.Callback() {
					@Override
					public void onDefeated() {
						setButtonsEnabled(true);
						showResult(true);
					}
					
					@Override
					public void onTurnEnd() {
						boss.moveToAttack(player, new Combatant.Callback() {
							@Override
							public void onDefeated() {
								setButtonsEnabled(true);
								showResult(false);
							}
							
							@Override
							public void onTurnEnd() {
								setButtonsEnabled(true);
							}
							
							@Override
							public void onDamaged(int damage, boolean block) {
								showEnemyAttack(damage, block);
							}
						});
					}
					
					@Override
					public void onDamaged(int damage, boolean block) {
						showPlayerAttack(damage, block);
					}
				});
				
			}
		});
		// Buttons 0 and 1 make the player defend. The player's own roll loses its bonus, and the
		// boss's hit on the player is reduced by 26 at level 1. For a level 2 boss, the 31..75
		// roll becomes 5..57 against the defending player.
		skillButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				score--;
				setButtonsEnabled(false);
				// The flag stays set through the boss's counterattack, so the player slides back
				// in after the hit. Only the next attack button clears it.
				player.setDefending();
				if(new Random().nextBoolean())
					boss.setDefending();
				else
					boss.clearDefending();
				
				player.moveToAttack(boss, new Combatant.Callback() {
					@Override
					public void onDefeated() {
						setButtonsEnabled(true);
						showResult(true);
					}
					
					@Override
					public void onTurnEnd() {
						boss.moveToAttack(player, new Combatant.Callback() {
							@Override
							public void onDefeated() {
								setButtonsEnabled(true);
								showResult(false);
							}
							
							@Override
							public void onTurnEnd() {
								setButtonsEnabled(true);
							}
							
							@Override
							public void onDamaged(int damage, boolean block) {
								showEnemyAttack(damage, block);
							}
						});
					}
					
					@Override
					public void onDamaged(int damage, boolean block) {
						showPlayerAttack(damage, block);
					}
				});
				
			}
		});
		// Runs the same defending round as button 0.
		skillButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				
				score--;
				setButtonsEnabled(false);
				player.setDefending();
				if(new Random().nextBoolean())
					boss.setDefending();
				else
					boss.clearDefending();
				
				player.moveToAttack(boss, new Combatant.Callback() {
					@Override
					public void onDefeated() {
						setButtonsEnabled(true);
						showResult(true);
					}
					
					@Override
					public void onTurnEnd() {
						boss.moveToAttack(player, new Combatant.Callback() {
							@Override
							public void onDefeated() {
								setButtonsEnabled(true);
								showResult(false);
							}
							
							@Override
							public void onTurnEnd() {
								setButtonsEnabled(true);
							}
							
							@Override
							public void onDamaged(int damage, boolean block) {
								showEnemyAttack(damage, block);
							}
						});
					}
					
					@Override
					public void onDamaged(int damage, boolean block) {
						showPlayerAttack(damage, block);
					}
				});
			}
		});
	}
}

/**
 * Holds mutable per-game counters and five boolean flags as plain package fields. addPoints adds a
 * signed amount, clamps the total at zero and sets GameMain.profile.dirty. resetFlags clears the
 * five flags and then calls GameMain.clearKeyFlags.
 */
final class GameState {
   int points;
   int keys;
   int lives;
   int coins;
   int bestScore;
   int stars;
   int level;
   int energy;
   int speed;
   int bubbles;
   int shots;
   int misses;
   int ammo;
   int fishes;
   int bigDrop;
   int multiplier;
   int timer;
   int health;
   int shields;
   int wave;
   int streak;
   int bombs;
   boolean flagA;
   boolean flagB;
   boolean flagC;
   boolean flagD;
   boolean flagE;

   final void addPoints(int amount) {
      this.points += amount;
      if (this.points < 0) {
         this.points = 0;
      }

      GameMain.profile.dirty = true;
   }

   final void resetFlags() {
      this.flagA = false;
      this.flagB = false;
      this.flagC = false;
      this.flagD = false;
      this.flagE = false;
      GameMain.clearKeyFlags();
   }
}

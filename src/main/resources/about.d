BUBBLES
A bubble shooter for MIDP 2.0 phones.

Arcade mode, a story of 50 levels in 5 worlds, medals, 12 trophies and two high-score tables.

The art and the sounds of this build are blank placeholders.

Runs in MicroEmulator.

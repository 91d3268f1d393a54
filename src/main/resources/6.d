Lunar Base is safe. Well done, Commander.
The raiders have fallen back towards Mars. Get ready to move out.

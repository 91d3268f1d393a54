This is Titan Outpost, the front line.
Everything they have left is coming our way. Give it all you have, Commander.

The Asteroid Belt is clear.
One last stronghold remains: the enemy base near Titan.

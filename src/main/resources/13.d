The base has fallen.
The shields are gone and the enemy has broken through. Regroup and try again, Commander.

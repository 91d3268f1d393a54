THE MISSION
Alien raiders are attacking our outposts across the Solar System. They move along fixed routes towards your base. Build towers beside their routes and destroy them before they get through. Every enemy that reaches the base takes one point off its shields. When the shields are gone, the game is over.

THE SCREEN
The top bar shows the wave number, the base shields and your credits. The bottom bar shows your free energy and your score. Drag the map with your finger to scroll it.

BUILDING
Tap a free spot on the map to select it, then tap it again to open the build panel. Use the arrows to choose a tower type and tap the tower picture to build it. The price is shown above the panel. Tap the button in the bottom left corner to close the panel.

ENERGY
Every tower except the Generator uses energy, and Generators make it. Without enough free energy you cannot build or upgrade, so build a Generator first and add more as your defence grows.

TOWERS
Generator: makes energy for your other towers.
Blaster: cheap, fast gun with a short range.
Cannon: strong shells against ground units.
Missile: guided missiles against flying units.
Tesla Coil: charges up, then strikes with lightning.
Pulsar: sends out a shock wave that hits every enemy close by.
The icons in the panel show which enemies a tower can hit.

UPGRADING AND SELLING
Tap one of your towers, then tap it again to open its panel. The right arrow shows the next upgrade and its price; tap the tower picture to buy it. Each tower has three levels. The left arrow switches to selling, which gives back three quarters of what the tower cost.

SUPPLIES
Before some waves you can order supplies. Shield repairs restore the base shields, up to 100. Research raises your tech level, and a higher tech level unlocks new tower types. Use - and + to set the amounts, then tap the bottom left corner to confirm.

ENEMIES
Some raiders move along the ground and others fly, so mix different towers along their routes. Big ships take many hits before they break apart. You earn credits for every enemy you destroy. When one of your towers is selected, rings on the map show how far it can reach.

TIPS
- Build where the enemy routes bend, so the enemies stay in range for longer.
- Keep some free energy, so you can react quickly when new enemies show up.
- Research early: the strongest towers need a high tech level.
- Selling a tower gives back credits fast, but you lose a quarter of its price.
- Watch the shields in the top bar and order repairs before they run low.

STATUS
During play, the button in the bottom left corner opens the status panel with your tech level, the energy made and used, and your credits.

PAUSE AND SAVE
Tap the top or bottom bar to pause the game. From the pause menu you can change the options, restart the level, or save and quit. The game is also saved after every wave, so you can come back later with Continue.

Commander, welcome to Lunar Base.
Alien raiders are on their way. Stop them before they reach the base.
Tap a free spot twice to build there. Start with a Generator: the other towers run on its energy.

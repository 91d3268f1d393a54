Welcome to the Asteroid Belt.
Space is tight between the rocks. Plan every tower with care and upgrade what you have.

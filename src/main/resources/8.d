Mars Colony holds. The colonists thank you.
Our scouts have tracked the enemy to the Asteroid Belt.

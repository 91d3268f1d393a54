Mars Colony is under attack.
The colonists are counting on you. Watch your energy and spread your towers along the routes.

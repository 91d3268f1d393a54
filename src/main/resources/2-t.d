Here they come!
Between waves you can order supplies: shield repairs for the base, and research that unlocks new tower types.
Spend your credits wisely, Commander.

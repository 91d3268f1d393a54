Victory! The invasion is over and the Solar System is safe.
Thank you, Commander. Your name will be remembered.

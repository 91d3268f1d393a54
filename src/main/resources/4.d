They are sending in heavy units now.
Keep your generators running and make every shot count.

This is their last push on this sector.
Hold the line, Commander!

INSERT INTO backgrounds (name, predefined) VALUES ('backgrounds/grass.png', 1)

INSERT INTO backgrounds (name, predefined) VALUES ('backgrounds/sky.png', 1)

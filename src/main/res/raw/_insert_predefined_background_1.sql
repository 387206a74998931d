INSERT INTO backgrounds (name, predefined) VALUES ('backgrounds/paper.png', 1)

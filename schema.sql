CREATE TABLE IF NOT EXISTS truth1 (page_id INT, links_to INT);
CREATE TABLE IF NOT EXISTS truth2 (page_id INT, links_to INT);

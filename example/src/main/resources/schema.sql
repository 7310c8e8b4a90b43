CREATE TABLE IF NOT EXISTS CATEGORY(ID VARCHAR(20) PRIMARY KEY, TITLE VARCHAR(50))
	AS SELECT * FROM (VALUES ('office', 'Office'), ('food', 'Food'));
CREATE TABLE IF NOT EXISTS ITEM(ID INT PRIMARY KEY, NAME VARCHAR(50), CATEGORY_ID VARCHAR(20), PRICE INT)
	AS SELECT * FROM (VALUES (1, 'pen', 'office', 3), (2, 'paper', 'office', 5), (3, 'apple', 'food', 2), (4, 'bread', 'food', 4));

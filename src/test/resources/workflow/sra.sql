-- SRA metadata of the four test runs (the table of src/main/resources/sql/sra_schema.sql); the runs are the
-- reads of reads/a1 .. reads/b2, of the small genome (taxon 1)
INSERT INTO sra VALUES ('SRR01', 'SRX01', 'control 1', 1, 'SINGLE'), ('SRR02', 'SRX02', 'control 2', 1, 'SINGLE'),
	('SRR03', 'SRX03', 'treated 1', 1, 'SINGLE'), ('SRR04', 'SRX04', 'treated 2', 1, 'SINGLE');

-- the tables and columns of an Ensembl core database that extsource.EnsemblDbHandler reads
CREATE TABLE coord_system (
	coord_system_id INT PRIMARY KEY,
	`rank` INT NOT NULL
);
CREATE TABLE seq_region (
	seq_region_id INT PRIMARY KEY,
	name VARCHAR(255) NOT NULL,
	coord_system_id INT NOT NULL,
	length INT NOT NULL
);
CREATE TABLE xref (
	xref_id INT PRIMARY KEY,
	display_label VARCHAR(512) NOT NULL
);
CREATE TABLE gene (
	gene_id INT PRIMARY KEY,
	stable_id VARCHAR(128),
	biotype VARCHAR(40) NOT NULL,
	seq_region_id INT NOT NULL,
	seq_region_start INT NOT NULL,
	seq_region_end INT NOT NULL,
	seq_region_strand TINYINT NOT NULL,
	display_xref_id INT
);
CREATE TABLE transcript (
	transcript_id INT PRIMARY KEY,
	gene_id INT,
	stable_id VARCHAR(128),
	biotype VARCHAR(40) NOT NULL
);
CREATE TABLE exon (
	exon_id INT PRIMARY KEY,
	stable_id VARCHAR(128),
	seq_region_start INT NOT NULL,
	seq_region_end INT NOT NULL
);
CREATE TABLE exon_transcript (
	exon_id INT NOT NULL,
	transcript_id INT NOT NULL,
	PRIMARY KEY (exon_id, transcript_id)
);
CREATE TABLE translation (
	transcript_id INT NOT NULL,
	stable_id VARCHAR(128),
	start_exon_id INT NOT NULL,
	seq_start INT NOT NULL,
	end_exon_id INT NOT NULL,
	seq_end INT NOT NULL
);

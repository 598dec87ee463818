-- the columns of the SRA metadata table that extsource.sra.SRAExperimentParser reads
CREATE TABLE sra (
	run_accession VARCHAR(32) PRIMARY KEY,
	experiment_accession VARCHAR(32) NOT NULL,
	experiment_title TEXT,
	taxon_id INT,
	library_layout VARCHAR(255)
);

-- the test genome (genome/small.gtf) as an Ensembl core database, after sql/ensembl_schema.sql; translation offsets are 1-based from the 5' end
INSERT INTO coord_system VALUES (1, 1), (2, 2);
INSERT INTO seq_region VALUES (1, '1', 1, 6000), (2, '2', 1, 4000), (3, 'contig9', 2, 500);
INSERT INTO xref VALUES (1, 'N01'), (2, 'N02'), (3, 'N03');
INSERT INTO gene VALUES (1, 'ENSG01', 'protein_coding', 1, 1001, 2300, 1, 1), (2, 'ENSG02', 'protein_coding', 1, 3001, 3700, -1, 2), (3, 'ENSG03', 'protein_coding', 2, 501, 1400, 1, 3);
INSERT INTO transcript VALUES (1, 1, 'ENST011', 'protein_coding'), (2, 1, 'ENST012', 'processed_transcript'), (3, 2, 'ENST021', 'protein_coding'), (4, 3, 'ENST031', 'protein_coding');
INSERT INTO exon VALUES (1, 'ENSE011', 1001, 1200), (2, 'ENSE012', 1501, 1600), (3, 'ENSE013', 2001, 2300), (4, 'ENSE021', 3401, 3700), (5, 'ENSE022', 3001, 3150), (6, 'ENSE031', 501, 1400);
INSERT INTO exon_transcript VALUES (1, 1), (2, 1), (3, 1), (1, 2), (3, 2), (4, 3), (5, 3), (6, 4);
INSERT INTO translation VALUES (1, 'ENSP011', 2, 100, 3, 17), (3, 'ENSP021', 4, 14, 4, 37);

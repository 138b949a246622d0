CREATE TABLE IF NOT EXISTS music_download (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    uid BIGINT,
    url VARCHAR(1024),
    name VARCHAR(512),
    type VARCHAR(64),
    state VARCHAR(32),
    number INT DEFAULT 0,
    schedule INT DEFAULT 0,
    points INT,
    sound_quality INT,
    service_id INT,
    file_name VARCHAR(255),
    start_time DATETIME,
    expiration_time DATETIME
) DEFAULT CHARSET = utf8mb4;

-- the credit site's users; this service reads and charges credit
CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    email VARCHAR(255) UNIQUE,
    credit INT DEFAULT 0,
    group_users BIGINT
) DEFAULT CHARSET = utf8mb4;

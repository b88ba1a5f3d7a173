-- Database schema for duct: states, the rules between them, the files and the error log.

CREATE TABLE state (
    name        text PRIMARY KEY,
    description text NOT NULL DEFAULT '',
    is_initial  boolean NOT NULL DEFAULT false,
    is_final    boolean NOT NULL DEFAULT false,
    sort_order  integer NOT NULL DEFAULT 0
);

-- paths: comma-separated, "" or "/" or "*" for all paths.
-- action: "<type>:<parameters>", e.g. "xslt:to-tei.xslt".
CREATE TABLE rule (
    name         text,
    description  text NOT NULL DEFAULT '',
    paths        text NOT NULL DEFAULT '',
    output_state text NOT NULL REFERENCES state (name),
    input_state  text REFERENCES state (name),
    action       text NOT NULL,
    exec_order   integer NOT NULL DEFAULT 0
);

-- An entry at the top has parent 0 (the root has no row). Directories have a NULL state.
-- Deleting a file deletes the files made from it.
CREATE TABLE "file" (
    id            serial PRIMARY KEY,
    name          text NOT NULL,
    parent        integer NOT NULL DEFAULT 0,
    is_dir        boolean NOT NULL DEFAULT false,
    state         text REFERENCES state (name),
    contents      bytea,
    created_from  integer REFERENCES "file" (id) ON DELETE CASCADE,
    create_action text,
    exclude       boolean NOT NULL DEFAULT false,
    last_update   timestamp with time zone NOT NULL DEFAULT now(),
    UNIQUE NULLS NOT DISTINCT (parent, name, state)
);

CREATE FUNCTION file_touch() RETURNS trigger AS $$
BEGIN
    NEW.last_update := now();
    RETURN NEW;
END;
$$ LANGUAGE plpgsql;

CREATE TRIGGER file_touch BEFORE UPDATE OF contents ON "file"
    FOR EACH ROW EXECUTE FUNCTION file_touch();

CREATE TABLE errorlog (
    input_file   integer REFERENCES "file" (id) ON DELETE CASCADE,
    action       text,
    output_state text,
    message      text,
    stacktrace   text
);

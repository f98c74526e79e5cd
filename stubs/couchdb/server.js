// Stand-in for a CouchDB 1.x server, for the machine connector's runs and tests only: the PouchDB
// server packages in memory, listening at the address given (default 127.0.0.1) on port 5984, with
// the admin that MainMC logs in with. Four mends make it behave as CouchDB does for the program.
var express = require('express');
var PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-memory'))
    .plugin(require('pouchdb-adapter-http'))
    .plugin(require('pouchdb-replication'))
    .plugin(require('pouchdb-mapreduce'));

// 1. CouchDB keeps '/' in database names; express-pouchdb would strip it from the HTTP side only.
require('express-pouchdb/lib/clean-filename');
require.cache[require.resolve('express-pouchdb/lib/clean-filename')].exports = function (name) {
    return name;
};
// express-pouchdb makes an empty folder for each name with '/' in it; they go to the temp folder.
process.chdir(require('os').tmpdir());
var getOrCreateDB = require('express-pouchdb/lib/create-or-delete-dbs').getOrCreateDB;

var host = process.argv[2] || '127.0.0.1';
var pouchApp = require('express-pouchdb')({
    inMemoryConfig: true,
    logPath: '/dev/null',
    overrideMode: {exclude: ['replicator', 'routes/fauxton']}
});
var app = express();
// 2. CouchDB ignores the body sent with _compact; express-pouchdb would answer it 400.
app.post('/:db/_compact', function (req, res, next) {
    req._body = true;
    next();
});
app.use(pouchApp);

// 3. The replicator: each document in _replicator runs its replication until the document changes
// or is deleted. pouchdb-replicator, left out, lost the new replication when a running document was
// deleted and written anew, as MCcore does on every config change, and ended the process.
var replications = {};
function runReplicator(db) {
    db.changes({live: true, include_docs: true}).on('change', function (change) {
        var doc = change.doc;
        if (replications[doc._id]) {
            replications[doc._id].cancel();
        }
        if (!doc._deleted && doc._id.indexOf('_design/') !== 0) {
            replications[doc._id] = PouchDB.replicate(doc.source, doc.target, {live: doc.continuous, retry: true});
            replications[doc._id].catch(function (err) {
                console.error(doc._id + ': ' + err.message);
            });
        }
    });
}

// 4. A one-shot _replicate that fails is answered with its error; express-pouchdb's security wrapper
// passed the error on to an emitter with no listener, and the rejection ended the process.
process.on('unhandledRejection', function (err) {
    console.error(err.message);
});

pouchApp.setPouchDB(PouchDB).then(function () {
    return getOrCreateDB(PouchDB, '_replicator');
}).then(function (db) {
    runReplicator(db);
    pouchApp.couchConfig.set('admins', 'admin', 'PASSWORD_PLACEHOLDER', function () {
        app.listen(5984, host, function () {
            console.log('CouchDB stand-in at http://' + host + ':5984/');
        });
    });
});

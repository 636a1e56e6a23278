// Calls an action that answers JSON (POST, with the fields of the form if one is given) and hands
// the answer to done.
function json(url, form, done) {
    fetch(url, {method: 'POST', body: form ? new FormData(form) : null})
        .then(function (r) { return r.json(); }).then(done);
}

// Shows the JSON answer of the action.
function show(url) {
    json(url, null, function (answer) { alert(JSON.stringify(answer, null, 2)); });
}

// Calls the action, then opens the page (or shows the errors of the answer).
function callAndOpen(url, page) {
    json(url, null, function (answer) {
        if (answer.errors && answer.errors.length) { alert(answer.errors.join('\n')); } else { location.href = page; }
    });
}

// Has the action register a file for download, then fetches it from the download servlet.
function download(url, context) {
    json(url, null, function (answer) {
        if (answer.key) {
            location.href = context + '/download/' + encodeURIComponent(answer.filename || answer.fileName) + '?key=' + answer.key;
        } else {
            alert(JSON.stringify(answer.errors));
        }
    });
}

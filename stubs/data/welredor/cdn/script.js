/*
 * The engine script that the stand-in CDN serves to every project (a data file). The library calls
 * queryStates(input) (see EngineStateManager) and reads back the query states it computes:
 *   segments   1 readers (opened an issue), 2 engaged (3 pages viewed this session),
 *              3 likely subscribers (lookalike model "subscribers" scores at least 1),
 *              4 cyclists (third-party interests);
 *   reactions  10 "upsell" (5 pages viewed, not subscribed), 11 "welcome_back" (events of an earlier
 *              session);
 *   actions    20 reading summary (a map), 21 lookalike scores (a map), 22 pages viewed (a number).
 */
function queryStates(input) {
  var events = input.events;
  var counts = {};
  var sessionPages = 0;
  events.forEach(function (event) {
    counts[event.name] = (counts[event.name] || 0) + 1;
    if (event.name === 'page_viewed' && event.current_session) sessionPages++;
  });
  var thirdParty = {};
  Object.keys(input.third_party_data).forEach(function (attribute) {
    input.third_party_data[attribute].forEach(function (value) { thirdParty[attribute + ':' + value] = 1; });
  });
  var scores = {};
  input.lookalike_models.forEach(function (model) {
    var features = model.data_preference === 'third_party' ? thirdParty : counts;
    var score = 0;
    Object.keys(model.weights).forEach(function (feature) { score += model.weights[feature] * (features[feature] || 0); });
    scores[model.id] = Math.round(score * 100) / 100;
  });
  var pages = counts.page_viewed || 0;
  return {
    '1': { type: 'segment', value: (counts.issue_opened || 0) > 0 },
    '2': { type: 'segment', value: sessionPages >= 3 },
    '3': { type: 'segment', value: (scores.subscribers || 0) >= 1 },
    '4': { type: 'segment', value: thirdParty['interests:cycling'] === 1 },
    '10': { type: 'reaction', reaction: 'upsell', value: pages >= 5 && !counts.subscribed },
    '11': { type: 'reaction', reaction: 'welcome_back', value: events.some(function (event) { return !event.current_session; }) },
    '20': { type: 'action', value: { events: events.length, last_event: events.length ? events[events.length - 1].name : null, page: input.page.title } },
    '21': { type: 'action', value: scores },
    '22': { type: 'action', value: pages }
  };
}
